/*
 * Declares an empty package-private class with no members.
 */
package com.fennera.sdk;

class EndingVideoPopupDialog {
}
