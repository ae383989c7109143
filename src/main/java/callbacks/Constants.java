/*
 * Exposes one shared IndexedAction, built with 27, as defaultInstance.
 */
package callbacks;

import actions.IndexedAction;

public interface Constants {

    public static final IndexedAction defaultInstance = new IndexedAction(27);
}
