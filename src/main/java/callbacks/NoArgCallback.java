package callbacks;

import core.Callback;

/** 无参回调（Void -> Object）。 */
public interface NoArgCallback extends Callback { Object invoke(); }
