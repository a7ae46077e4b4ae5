/*
 * AsyncTask base that uses Object for params, progress and result. Each callback only defers to
 * the superclass, and a doInBackground that is not overridden yields null.
 */
package com.ralderia.app.task;

import android.os.AsyncTask;

public class BaseTask extends AsyncTask<Object, Object, Object>
{
    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    public Object doInBackground(Object... arg0)
    {
        return null;
    }

    @Override
    public void onProgressUpdate(Object... values)
    {
        super.onProgressUpdate(values);
    }

    @Override
    public void onPostExecute(Object result)
    {
        super.onPostExecute(result);
    }
}
