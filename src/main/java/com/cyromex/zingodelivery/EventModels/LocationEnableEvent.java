package com.cyromex.zingodelivery.EventModels;

/**
 * Implementare pentru evenimentul de activare a locatiei
 */
public class LocationEnableEvent {
}
