/*
 * Empty subtype of core.Callback that only gives callbacks a separate type.
 */
package callbacks;

import core.Callback;

public interface Dispatcher extends Callback {}
