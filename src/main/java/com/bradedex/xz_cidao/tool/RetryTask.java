/*
 * Runs a Callback's attempt on a background thread up to a set number of times, optionally
 * stretching the whole run to a minimum duration, and reports the outcome on the main thread.
 * AsyncTask calls onStart before the work, then attempt repeatedly in doInBackground, then
 * onResult with the last attempt's result.
 */
package com.bradedex.xz_cidao.tool;

import android.os.AsyncTask;

import app.data.ErrorState;

public class RetryTask extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onStart();
        boolean attempt();
        void onResult(boolean success);
    }

    private Callback callback;
    private int maxAttempts = 1;
    private long minDurationMillis = 0;

    public RetryTask(Callback eventCallback) {
        callback = eventCallback;
        maxAttempts = 1;
        minDurationMillis = 0;
    }

    public RetryTask(int maxTrial, Callback eventCallback) {
        callback = eventCallback;
        // Counts below 1 are raised to 1, so attempt always runs at least once.
        maxAttempts = maxTrial > 1 ? maxTrial : 1;
        minDurationMillis = 0;
    }

    public RetryTask(int maxTrial, long minDurationMillis, Callback eventCallback) {
        callback = eventCallback;
        maxAttempts = maxTrial > 1 ? maxTrial : 1;
        this.minDurationMillis = minDurationMillis > 0 ? minDurationMillis : 0;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        long startTime = System.currentTimeMillis();

        boolean success = false;
        while (maxAttempts > 0) {
            success = callback.attempt();
            if (success) {
                // attempt succeeds.
                break;
            }
            // A 404 in the shared ErrorState ends the retries at once instead of using up the
            // remaining attempts.
            if (ErrorState.getErrorCode() == 404) {
                // fail because of api not found.
                break;
            }
            maxAttempts--;
        }

        long endTime = System.currentTimeMillis();
        // Pads the run to the minimum: with a minimum of 1000 ms and attempts taking 300 ms, the
        // thread sleeps 700 ms before returning.
        if (endTime - startTime < minDurationMillis) {
            try {
                Thread.sleep(minDurationMillis - (endTime - startTime));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        callback.onResult(success);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }
}
