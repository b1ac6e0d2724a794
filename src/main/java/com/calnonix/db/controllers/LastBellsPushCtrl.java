/*
 * Keeps a per-client record of the latest push and the time it was set. create inserts such a
 * record stamped with the current time, and updateLastBellsPush later moves an existing record to
 * a newer push.
 */
package com.calnonix.db.controllers;

import com.activeandroid.query.Select;
import com.calnonix.db.model.BellsPush;
import com.calnonix.db.model.LastBellsPush;

import java.util.Date;

public class LastBellsPushCtrl {

    public int count() {
        return new Select()
                .from(LastBellsPush.class)
                .count();
    }

    public Long create(BellsPush bellsPush) {
        LastBellsPush lastBellsPush = new LastBellsPush(bellsPush.id_push, bellsPush.id_client, new Date());
        return lastBellsPush.save();
    }

    public Long create(Integer idBellspush, Integer idClient) {
        LastBellsPush lastBellsPush = new LastBellsPush(idBellspush, idClient, new Date());
        return lastBellsPush.save();
    }

    /**
     * Returns the client's first matching record, or null when the client has none yet.
     */
    public LastBellsPush getByClient(Integer idClient) {
        return new Select()
                .from(LastBellsPush.class)
                .where("id_client = ?", idClient)
                .limit(1)
                .executeSingle();
    }

    /**
     * Expects a record for the push's client to exist already, since the result of getByClient is
     * used directly; for a new client, call create first.
     */
    public Long updateLastBellsPush(BellsPush bellsPush) {
        LastBellsPush lastBellsPush = getByClient(bellsPush.id_client);
        lastBellsPush.id_push = bellsPush.id_push;
        lastBellsPush.date = new Date();
        return lastBellsPush.save();
    }

}
