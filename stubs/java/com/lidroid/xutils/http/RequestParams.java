// Stand-in for xUtils 2.x RequestParams (the code only ever passes null).
package com.lidroid.xutils.http;

public class RequestParams {
}
