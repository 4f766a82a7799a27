/*
 * Base fragment that writes a debug line tagged "Fragment" for six lifecycle callbacks, each after
 * the super call that the framework requires.
 */
package org.melberia.android.tumbletail;

import android.os.Bundle;
import android.util.Log;

public class LoggingFragment extends androidx.fragment.app.Fragment {

    /**
     * The public no-argument constructor lets the fragment manager recreate the fragment after a
     * configuration change or process restart.
     */
    public LoggingFragment(){ }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("Fragment", "onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Fragment", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Fragment", "onStart");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Fragment", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("Fragment", "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("Fragment", "onDestroyView");
    }
}
