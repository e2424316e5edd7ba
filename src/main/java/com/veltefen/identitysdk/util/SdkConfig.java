/*
 * Static settings shared by the whole process; a change is seen by any code that reads them
 * afterwards.
 */
package com.veltefen.identitysdk.util;

/**
 * Look of the face dialogs' texts. While customStyleEnabled is false, the layouts' own style stays.
 */
public class SdkConfig {
    public static boolean customStyleEnabled = false;
    /**
     * Style resource (a TextAppearance) that StyleUtils applies to the texts and buttons.
     */
    public static int customStyle;
}
