/*
 * Stores, reads and checks the application password, which is kept as the string parameter
 * USER_PASSWORD in the repository. getUserPwd returns an empty string when the parameter or its
 * value is null, and clearing writes an empty string.
 */
package com.meldeza.pf.data.controller.plugins;

import com.meldeza.pf.app.Parameter;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;

public class SecurityPlugin extends AbsPlugin{
    public SecurityPlugin(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public SecurityPlugin(MainContentController mainContentController) {
        super(mainContentController);
    }

    public SecurityPlugin(AbsPlugin plugin) {
        super(plugin);
    }

    // Пароль для приложения
    public String getUserPwd(){
        final Parameter param = mContentControllerParams.getRepository().getParameterByName("USER_PASSWORD");
        return (param == null || (param.getString() == null)? "": param.getString());
    }

    // Запись нового пароля
    public void setUserPwd(String pwd){
        mContentControllerParams.getRepository().setStringParameter("USER_PASSWORD", pwd);
    }

    // Очистка пароля
    public void clearUserPwd(){ setUserPwd(""); }

    // Проверка пароля
    public boolean isCorrectPwd(String pwd){
        final Parameter pwdParameter = mContentControllerParams.getRepository().getParameterByName("USER_PASSWORD");
        // When no USER_PASSWORD parameter exists, any input matches. A stored null value is
        // compared as an empty string.
        return (pwdParameter == null || (pwdParameter.getString() == null ? "" : pwdParameter.getString()).equals(pwd));
    }
}
