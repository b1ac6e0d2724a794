/*
 * Saves and reads Client rows through ActiveAndroid, turning incoming client beans into rows.
 * saveFromClientList checks each bean's id_client with clientExists and, inside one transaction,
 * sends the bean either to create or to the field-by-field update. create fills a new row by
 * Reflection.copy. The other update overloads and delete act on a row that the caller already
 * holds or looks up by id.
 */
package com.calnonix.db.controllers;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.calnonix.db.model.Client;
import com.calnonix.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ClientCtrl {

    /**
     * The bean and the filled row are both logged through toString before the insert, and the
     * reflection exceptions pass to the caller.
     */
    public Client create(com.calnonix.beans.Client beanClient) throws InvocationTargetException, IllegalAccessException, InstantiationException {
        Client client = new Client();
        Reflection.copy(client, beanClient);
        Log.i(ClientCtrl.class.getSimpleName(), beanClient.toString());
        Log.i(ClientCtrl.class.getSimpleName(), client.toString());
        client.save();
        return client;
    }

    public boolean clientExists(Integer idClient) {
        Integer count = new Select()
                .from(Client.class)
                .where("id_client=?", idClient)
                .count();

        // A null count, or one of zero or less, means no row has that id.
        return (count == null || count <= 0) ? false : true;
    }

    public List<Client> getAll() {
        return new Select()
                .from(Client.class)
                .execute();
    }

    /**
     * executeSingle returns the first matching row, or null when no row has that id.
     */
    public Client getById(Integer idClient) {
        return new Select()
                .from(Client.class)
                .where("id_client=?", idClient)
                .executeSingle();
    }

    public List<Client> saveFromClientList(List<com.calnonix.beans.Client> clientList) {
        ActiveAndroid.beginTransaction();
        List<Client> clients = new ArrayList<Client>();
        try {
            for (com.calnonix.beans.Client beanClient : clientList) {

                try {
                    // Existence is checked first, so update always finds a stored row to
                    // overwrite.
                    if (!clientExists(beanClient.id_client)) {
                        clients.add(create(beanClient));
                    } else {
                        clients.add(update(beanClient));
                    }
                } catch (InstantiationException ex) {
                    // A bean whose reflection copy fails is logged and skipped, and the rest of
                    // the batch still commits.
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
            return new ArrayList<Client>();
        }
        ActiveAndroid.endTransaction();
        return clients;
    }

    /**
     * Saves the stored row again without changing any field; a row with this id must exist, since
     * save is called on whatever getById returns.
     */
    public Client update(Integer idClient) {
        Client client = getById(idClient);
        client.save();
        return client;
    }

    /**
     * Every listed field is overwritten with the bean's value, nulls included, so a partly filled
     * bean blanks those fields on the stored row, while unlisted fields keep their stored values.
     * The row must already exist, which saveFromClientList ensures.
     */
    public Client update(com.calnonix.beans.Client beanClient) {
        Client client = getById(beanClient.id_client);
        client.about = beanClient.about;
        client.address = beanClient.address;
        client.avatar = beanClient.avatar;
        client.back_color = beanClient.back_color;
        client.back_image = beanClient.back_image;
        client.balance = beanClient.balance;
        client.balance_push = beanClient.balance_push;
        client.city = beanClient.city;
        client.company_name = beanClient.company_name;
        client.country = beanClient.country;
        client.country_code = beanClient.country_code;
        client.date = beanClient.date;
        client.email = beanClient.email;
        client.expire = beanClient.expire;
        client.hlr_rate = beanClient.hlr_rate;
        client.id_card = beanClient.id_card;
        client.id_client = beanClient.id_client;
        client.id_currency = beanClient.id_currency;
        client.id_father = beanClient.id_father;
        client.image = beanClient.image;
        client.last_name = beanClient.last_name;
        client.message = beanClient.message;
        client.middle_name = beanClient.middle_name;
        client.name = beanClient.name;
        client.opt_in = beanClient.opt_in;
        client.payment_form = beanClient.payment_form;
        client.payment_type = beanClient.payment_type;
        client.phone = beanClient.phone;
        client.plan = beanClient.plan;
        client.profile = beanClient.profile;
        client.response = beanClient.response;
        client.status = beanClient.status;
        client.tipografy = beanClient.tipografy;
        client.token = beanClient.token;
        client.user = beanClient.user;
        client.web_password = beanClient.web_password;
        client.website = beanClient.website;

        client.save();
        return client;
    }

    /**
     * Saves whatever the caller has changed on a row it already loaded.
     */
    public Client update(Client client) {
        client.save();
        return client;
    }

    public void delete(Client client) {
        client.delete();
    }

}
