package com.meldeza.common.db.i;

import com.meldeza.common.db.SQLiteTableAdapter;

/**
 * 在{@link com.meldeza.common.db.SQLiteTableAdapter}之上提供一层更
 * 高层的抽象。
 */
public interface ISQLiteTableAdapter {
    /**
     * 获取本ISQLiteTableAdapter的源{@link com.meldeza.common.db.SQLiteTableAdapter}
     *
     * @return 源{@link com.meldeza.common.db.SQLiteTableAdapter}
     */
    SQLiteTableAdapter getSourceAdapter();

    /**
     * Removes this adapter's data. Each implementation decides exactly what is purged.
     */
    void purgeData();
}
