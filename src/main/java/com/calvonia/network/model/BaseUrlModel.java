/*
 * Holds three string lists, api, auth and push; each stays null until assigned.
 */
package com.calvonia.network.model;

import java.util.ArrayList;

public class BaseUrlModel {

    public ArrayList<String> api;
    public ArrayList<String> auth;
    public ArrayList<String> push;

}
