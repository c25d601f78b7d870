package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The setting form of the investment relation search.
 */
public class InvrelationSearchSetPlugin extends AbstractBaseFormPlugin {

    /** Numbers of the investment change types the search does not offer; none are left out by default. */
    public static List<String> noIntroduceInvType = new ArrayList<>(16);
}
