package common;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as a phone runs it, and runs each test on an
 * instance of the test class loaded by the MIDlet's own class loader, so that the tests use the
 * running game's classes; PhoneTest.midlet is set to the running MIDlet. Each test class needs a JVM of its own (surefire reuseForks false).
 */
public final class MidletRunner extends BlockJUnit4ClassRunner
{
	private final Class	midletTestClass;
	
	public MidletRunner( Class testClass ) throws Exception
	{
		super( testClass );
		
		System.setProperty( "java.awt.headless", "true" );
		
		final String path = new File( MainMIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath()
				+ File.pathSeparator
				+ new File( testClass.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath();
		
		Headless.main( new String[] { "--rms", "memory", "--appclasspath", path, "common.MainMIDlet" } );
		
		MIDlet midlet = null;
		
		for ( int i = 0; i < 400 && midlet == null; ++i )
		{
			Thread.sleep( 25 );
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		
		midletTestClass = midlet.getClass().getClassLoader().loadClass( testClass.getName() );
		midletTestClass.getField( "midlet" ).set( null, midlet );
	}
	
	protected final Object createTest() throws Exception
	{
		return midletTestClass.newInstance();
	}
	
	protected final Statement methodInvoker( final FrameworkMethod method, final Object test )
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				try
				{
					midletTestClass.getMethod( method.getName() ).invoke( test );
				}
				catch ( InvocationTargetException e )
				{
					throw e.getCause();
				}
			}
		};
	}
}
