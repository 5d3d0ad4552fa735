// Stand-in for Play services' asynchronous task (Play services can't be had here): a task that
// never completes, so its listeners are kept and never called.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return this;
    }
}
