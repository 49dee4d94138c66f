// Stand-in: the engine's AsyncHttpClient of android-async-http, not in that package.
package com.loopj.android.http;

public class AsyncHttpClientCloud extends AsyncHttpClient {
}
