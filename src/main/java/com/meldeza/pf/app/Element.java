/*
 * Common read-only view of named, sorted, icon-bearing items identified by UUID.
 */
package com.meldeza.pf.app;

import java.util.UUID;

/**
 * Интерфейс элемента приложения
 */
public interface Element {

    UUID getId();

    String getName();

    int getSort1();

    int getIconId();
}
