package org.melberia.android.tumbletail;

import android.os.Bundle;
import android.util.Log;

/**
 * Logs each lifecycle callback it overrides under the "Fragment" tag, always after calling super
 * so normal lifecycle handling runs first.
 */
public class LoggingFragment extends L.f_2 {

    /**
     * An empty public constructor lets the framework recreate the fragment by reflection.
     */
    public LoggingFragment(){ }

    @Override
    public void n0(Bundle savedInstanceState) {
        super.n0(savedInstanceState);
        Log.d("Fragment", "onActivityCreated");
    }

    @Override
    public void O0() {
        super.O0();
        Log.d("Fragment", "onResume");
    }

    @Override
    public void Q0() {
        super.Q0();
        Log.d("Fragment", "onStart");
    }

    @Override
    public void J0() {
        super.J0();
        Log.d("Fragment", "onPause");
    }

    @Override
    public void R0() {
        super.R0();
        Log.d("Fragment", "onStop");
    }

    @Override
    public void A0() {
        super.A0();
        Log.d("Fragment", "onDestroyView");
    }
}
