/*
 * The rider's position as UpdateDeliveryBoyLatLang holds it. Nothing reads or writes its
 * coordinates, so it has no fields.
 */
package com.cyromex.zingodelivery.FireBase.FireBaseModels;

public class LatLngModel {
}
