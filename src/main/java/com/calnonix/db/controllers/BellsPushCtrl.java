/*
 * Reads and writes BellsPush rows through ActiveAndroid. Queries filter by client, importance or
 * id and list newest first by received, then by id_push. saveBellsPush turns an incoming Bellspush
 * bean into a row by copying its fields through reflection. saveBellsPushList runs many such saves
 * in one transaction and reuses rows whose id_push is already stored. The remaining methods stamp,
 * save or delete a row the caller already holds.
 */
package com.calnonix.db.controllers;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.calnonix.beans.Bellspush;
import com.calnonix.beans.enums.EnumMessagesStatus;
import com.calnonix.beans.enums.EnumResponse;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.model.BellsPush;
import com.calnonix.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BellsPushCtrl {

    public int countByClient(Integer idClient) {
        return new Select()
                .from(BellsPush.class)
                .where("id_client=?", idClient)
                .count();

    }

    public List<BellsPush> getAllByClient(Integer idClient) {
        // Hides rows whose status text is Blocked or Deleted, and rows whose blocked column equals
        // Yes; when two rows share a received value, the higher id_push comes first.
        return new Select()
                .from(BellsPush.class)
                .where("id_client=? AND (status != ? AND status != ?) AND blocked != ?", idClient, EnumMessagesStatus.status.Blocked.name(), EnumMessagesStatus.status.Deleted.name(), EnumResponse.response.Yes)
                .orderBy("received DESC, id_push DESC")
                .execute();
    }

    public List<BellsPush> getAllNoFiltersByClient(Integer idClient) {
        return new Select()
                .from(BellsPush.class)
                .where("id_client=?", idClient)
                .orderBy("received DESC, id_push DESC")
                .execute();
    }

    /**
     * Both arguments go straight into SQLite's LIMIT offset,count form: offset "20" and range "10"
     * give LIMIT 20,10, which skips 20 rows and returns the next 10.
     */
    public List<BellsPush> getAll(String offset, String range) {
        return new Select()
                .from(BellsPush.class)
                .orderBy("received DESC, id_push DESC")
                .limit(offset + "," + range)
                .execute();

    }

    /**
     * Returns the important pushes of every client, leaving out those whose blocked column is Yes.
     */
    public List<BellsPush> getAllLikePush() {
        return new Select()
                .from(BellsPush.class)
                .where("important = 1 AND blocked != ?", EnumResponse.response.Yes)
                .orderBy("received DESC, id_push DESC")
                .execute();
    }

    public BellsPush getById(Integer idPush) {
        return new Select()
                .from(BellsPush.class)
                .where("id_push=?", idPush)
                .executeSingle();
    }

    /**
     * A fresh BellsPush is built from the bean's fields by Reflection.copy and then inserted; the
     * three reflection exceptions pass to the caller.
     */
    public BellsPush saveBellsPush(Bellspush beanBellsPush) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        BellsPush bellsPush = Reflection.copy(BellsPush.class, beanBellsPush);
        bellsPush.save();
        return bellsPush;
    }

    public List<BellsPush> saveBellsPushList(List<Bellspush> bellspushList) {
        ActiveAndroid.beginTransaction();
        List<BellsPush> bellsPushs = new ArrayList<BellsPush>();
        try {
            for (Bellspush beanBellspush : bellspushList) {

                try {
                    // An id_push that is already stored is returned as stored and is not
                    // overwritten with the incoming bean's values, so sending the same push again
                    // never makes a duplicate row.
                    if (pushExists(beanBellspush.id_push)) {
                        bellsPushs.add(getById(beanBellspush.id_push));
                    } else {
                        bellsPushs.add(saveBellsPush(beanBellspush));
                    }
                } catch (InstantiationException ex) {
                    // A push whose copy fails is logged and left out of the result, and the rest
                    // of the batch still commits.
                    Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
                } catch (IllegalAccessException ex) {
                    Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
                } catch (InvocationTargetException ex) {
                    Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Throwable e) {
            // Any other failure ends the transaction without committing: nothing was saved
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            ActiveAndroid.endTransaction();
            return new ArrayList<BellsPush>();
        }
        ActiveAndroid.endTransaction();

        return bellsPushs;
    }

    /**
     * read_confirmed becomes the current time in DATE_FORMAT, and the method returns the Long that
     * save() gives back.
     */
    public Long setRead(BellsPush bellsPush) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(AppConstants.DATE_FORMAT);
        Date readDate = new Date();

        bellsPush.read_confirmed = dateFormatter.format(readDate);
        return bellsPush.save();
    }

    public boolean pushExists(Integer idPush) {
        Integer count = new Select()
                .from(BellsPush.class)
                .where("id_push=?", idPush)
                .count();

        // A null count, or a count of zero or less, gives false.
        return (count == null || count <= 0) ? false : true;
    }

    public void delete(BellsPush bellsPush) {
        bellsPush.delete();
    }

    public Long update(BellsPush bellsPush) {
        return bellsPush.save();
    }

}
