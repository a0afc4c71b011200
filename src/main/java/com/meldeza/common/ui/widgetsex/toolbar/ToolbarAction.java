/*
 * String keys naming toolbar actions, each formed from the prefix Public.ToolbarAction. and an
 * action name.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

/**
 * Holds only constants and, being abstract, cannot be instantiated directly. Keys are strings, so
 * compare them with equals.
 */
public abstract class ToolbarAction
{
    /** "Назад"*/
    public static final String BACK = "Public.ToolbarAction.Back";

    /** "Открыть"*/
    public static final String OPEN = "Public.ToolbarAction.Open";

    /** "Создать"*/
    public static final String CREATE = "Public.ToolbarAction.Create";

    /** "Закрыть"*/
    public static final String CLOSE = "Public.ToolbarAction.Close";

    /** "Отмена"*/
    public static final String CANCEL = "Public.ToolbarAction.Cancel";

    /** "Сохранить"*/
    public static final String SAVE = "Public.ToolbarAction.Save";

    /** "Меню"*/
    public static final String MENU = "Public.ToolbarAction.Menu";

    /** "Информация"*/
    public static final String INFO = "Public.ToolbarAction.Info";

    /** "Неопределенное действие"*/
    public static final String INDEFINITE = "Public.ToolbarAction.Indefinite";
}
