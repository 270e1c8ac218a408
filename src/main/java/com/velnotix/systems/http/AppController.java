package com.velnotix.systems.http;

import android.app.Application;

public class AppController extends Application {
}
