/*
 * Application subclass with no members of its own, so it keeps Application's default behavior.
 */
package com.stream.ioplaygo;

import android.app.Application;

public class IoPLAYGO extends Application{
}
