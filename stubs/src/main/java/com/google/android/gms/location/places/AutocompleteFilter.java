// Stand-in for Google Play services' AutocompleteFilter (not served by any registry here); the app
// passes none.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
