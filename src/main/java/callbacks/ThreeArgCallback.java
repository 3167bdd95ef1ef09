package callbacks;

import core.Callback;

/** 三参回调（Object, Object, Object -> Object）。 */
public interface ThreeArgCallback extends Callback {Object apply(Object a1, Object a2, Object a3);}
