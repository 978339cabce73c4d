package com.belveza.yeeplane.activity;

/**
 * The control screen for FH aircraft, opened on a 172.16. network: the RT screen as it is.
 */
public class MainFHActivity extends MainActivity {
}
