/*
 * Gson-mapped item of a past mission's item_list: its name, quantity and price as sent. The history
 * rows keep the list; no screen shows the items' fields.
 */
package com.cyromex.zingodelivery.Models;

public class ItemList {
    private String name;
    private String quantity;
    private String price;
}
