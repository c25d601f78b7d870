// Stand-in for the host platform's listener that may give a list its own data provider.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
