package areaC;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for the mall tests: the PayPal SDK (and its card.io part) is loaded as it is,
 * without Robolectric's bytecode instrumentation, which leaves its old class files unverifiable.
 */
public class MallTestRunner extends RobolectricTestRunner
{
	public MallTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotInstrumentPackage("io.card")
				.doNotInstrumentPackage("com.paypal")
				.build();
	}
}
