package callbacks;

import core.Callback;

/** 双参回调（Object, Object -> Object）。 */
public interface TwoArgCallback extends Callback { Object invoke(Object a1, Object a2);}
