package com.amap.api.services.core;

/** Stand-in for AMap's SuggestionCity; the local search suggests no other cities. */
public class SuggestionCity {
}
