package com.mivorio.dev622020.app663222;

/**
 * Base of the dashboard screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
