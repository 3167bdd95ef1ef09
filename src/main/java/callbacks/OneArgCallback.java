package callbacks;

import core.Callback;

/** 单参回调（Object -> Object）。 */
public interface OneArgCallback extends Callback { Object invoke(Object v); }
