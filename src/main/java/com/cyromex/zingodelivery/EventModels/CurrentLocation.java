package com.cyromex.zingodelivery.EventModels;

/**
 * Implementare pentru locatia curenta
 */
public class CurrentLocation {
}
