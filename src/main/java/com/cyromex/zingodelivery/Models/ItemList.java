/*
 * Gson-mapped item of a past mission's item_list. The history rows keep the list, but no screen
 * reads an item's fields, so none are mapped.
 */
package com.cyromex.zingodelivery.Models;

public class ItemList {
}
