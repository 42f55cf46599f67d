// Stand-in for the AirBop push-service application base: a plain Application (no push service).
package com.mivorio.dev622020.app663222;

import android.app.Application;

public class AirBopApplication extends Application {
}
