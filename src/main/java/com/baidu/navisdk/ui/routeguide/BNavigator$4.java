/*
 * Handles day/night change notifications: for event code 1 it applies the given style mode to the
 * map and tells the owning navigator to switch to night (mode 2) or day (mode 3).
 */
package com.baidu.navisdk.ui.routeguide;

import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.commontool.BNDayNightChangedObserver;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;

class BNavigator$4 implements BNDayNightChangedObserver
{

    @Override
    public void update( BNSubject subject, int what, int night, Object obj_night )
    {
        if ( what != 1 )
        {
            return;
        }

        // The style is applied before branching, so other mode values still restyle the map
        // without notifying the navigator.
        BNMapController.getInstance().setStyleMode( night );
        if ( 2 == night ) {
            // 切换至夜间模式
            BNavigator.access$4300( navigator, true );
        } else if ( 3 == night ) {
            // 切换至白天模式
            BNavigator.access$4300( navigator, false );
        }
    }

    /**
     * Set once by the constructor and used on every update.
     */
    final BNavigator navigator;

    BNavigator$4( BNavigator navigator )
    {
        super();
        this.navigator = navigator;
    }
}
