/*
 * Plain latitude/longitude pair of the rider's position, as UpdateDeliveryBoyLatLang holds it.
 * Public fields and the implicit no-argument constructor let Gson or Firebase fill it.
 */
package com.cyromex.zingodelivery.FireBase.FireBaseModels;

public class LatLngModel {
    public double latitude;
    public double longitude;
}
