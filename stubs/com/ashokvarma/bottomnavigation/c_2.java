// Stands in for the shrunk name of BottomNavigationItem (ashokvarma bottom-navigation-bar 2.1.0).
package com.ashokvarma.bottomnavigation;

public class c_2 extends BottomNavigationItem {
    public c_2(int iconResource, int titleResource) {
        super(iconResource, titleResource);
    }
}
