/*
 * Stand-in for ActiveAndroid's com.activeandroid.query.Select (ActiveAndroid, the SQLite ORM, is not
 * served by any registry): start of a SELECT over one model's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Selects every column of the rows of one Model class: new Select().from(Type.class)...
 */
public final class Select {

    public Select() {
    }

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type);
    }
}
