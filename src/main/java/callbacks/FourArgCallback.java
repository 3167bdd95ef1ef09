package callbacks;

import core.Callback;

/** 四参回调（Object, Object, Object, Object -> Object）。 */
public interface FourArgCallback extends Callback {    Object invoke(Object a1, Object a2, Object a3, Object a4);}
