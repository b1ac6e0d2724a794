/*
 * An ActiveAndroid row in table last_bells_push that pairs a push id and a client id with a
 * java.util.Date. It has a no-argument constructor for loading and one that assigns all three
 * values.
 */
package com.calnonix.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@SuppressWarnings("unused")
@Table(name = "last_bells_push")
public class LastBellsPush extends Model {

    @Column(name = "id_push")
    public Integer id_push;

    @Column(name = "id_client")
    public Integer id_client;

    @Column(name = "date")
    public Date date;

    public LastBellsPush() {
    }

    public LastBellsPush(Integer id_push, Integer id_client, Date date) {
        this.id_push = id_push;
        this.id_client = id_client;
        this.date = date;
    }

}
