/*
 * Base activity that reports onCreate, onStart and onStop to MobileDispatcher. It calls
 * enterActivityLifeCycleMethod before the superclass step and insertActivityLifeCycleMethod after
 * it, so each step is bracketed. Subclasses get this reporting without their own code, but any
 * override must still call super for the reports to happen.
 */
package com.rendalia.common;

import android.app.Activity;
import android.os.Bundle;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

public abstract class DotCActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
        super.onCreate(savedInstanceState);
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
    }

    @Override
    public void onStart() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
        super.onStart();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
    }

    @Override
    public void onStop() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
        super.onStop();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
    }
}
