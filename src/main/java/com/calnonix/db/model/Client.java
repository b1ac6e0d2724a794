/*
 * ActiveAndroid entity for table client: each public field is a column of the same name, and the
 * no-argument constructor lets the library build one object for each row it reads. Reflection.copy
 * fills it from beans.Client field by field, so names here must match the bean's. A renamed field
 * is skipped silently, since copy catches NoSuchFieldException, and the bean's notifications,
 * chats_unread and last_id_push_received never reach this table.
 */
package com.calnonix.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A company stored locally, as the server sends it in beans.Client (ClientCtrl copies the bean's
 * fields into it by name). status holds the name of an EnumMatchStatus.status constant (Available,
 * Blocked, ...) as a plain string.
 */
@SuppressWarnings("unused")
@Table(name = "client")
public class Client extends Model {

    /**
     * Each field's type must equal that of the bean field with the same name: Field.set rejects a
     * value of another type with IllegalArgumentException, which copy does not catch. id_client is
     * the server's company id, apart from the row id that Model keeps.
     */
    @Column(name = "id_client")
    public Integer id_client;

    @Column(name = "id_father")
    public Integer id_father;

    @Column(name = "id_currency")
    public Integer id_currency;

    @Column(name = "company_name")
    public String company_name;

    @Column(name = "name")
    public String name;

    @Column(name = "middle_name")
    public String middle_name;

    @Column(name = "last_name")
    public String last_name;

    @Column(name = "about")
    public String about;

    @Column(name = "address")
    public String address;

    @Column(name = "city")
    public String city;

    @Column(name = "country")
    public String country;

    @Column(name = "country_code")
    public String country_code;

    @Column(name = "phone")
    public String phone;

    @Column(name = "email")
    public String email;

    @Column(name = "website")
    public String website;

    @Column(name = "avatar")
    public String avatar;

    @Column(name = "image")
    public String image;

    @Column(name = "back_color")
    public String back_color;

    @Column(name = "back_image")
    public String back_image;

    @Column(name = "tipografy")
    public String tipografy;

    @Column(name = "message")
    public String message;

    @Column(name = "status")
    public String status;

    @Column(name = "opt_in")
    public String opt_in;

    @Column(name = "response")
    public String response;

    /**
     * Balances are kept as text, just as the bean carries them.
     */
    @Column(name = "balance")
    public String balance;

    @Column(name = "balance_push")
    public String balance_push;

    @Column(name = "hlr_rate")
    public String hlr_rate;

    @Column(name = "id_card")
    public String id_card;

    @Column(name = "date")
    public String date;

    @Column(name = "expire")
    public String expire;

    @Column(name = "payment_form")
    public String payment_form;

    @Column(name = "payment_type")
    public String payment_type;

    @Column(name = "plan")
    public String plan;

    @Column(name = "profile")
    public String profile;

    @Column(name = "token")
    public String token;

    @Column(name = "user")
    public String user;

    @Column(name = "web_password")
    public String web_password;

    /**
     * ActiveAndroid needs this no-argument constructor to load rows.
     */
    public Client() {
    }

}
