package jp.welvivo.TowerDefense;

import jp.welvivo.CustomActivity;

/**
 * The game's launcher activity. The game sets sendID (the GCM sender id) and gameObjectName (the Unity
 * object that GCMIntentService answers) before it registers for push.
 */
public class MainActivity extends CustomActivity {
	public static String sendID;
	public static String gameObjectName;
}
