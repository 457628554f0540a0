// Stand-in for the SDK's image module (com.imgmodule), handed on to Picasso.
package com.imgmodule;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class FenneraImageModule {
    public static Picasso with(Context context) {
        return Picasso.with(context);
    }
}
