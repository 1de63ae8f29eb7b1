// Stand-in for the DialogX iOS style module: reuses DialogX's Material style.
package com.kongzue.dialogx.style;

public class IOSStyle extends MaterialStyle {
    public IOSStyle() {
        super();
    }
}
