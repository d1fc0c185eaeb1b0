/*
 * Stand-in for the maker's requirements (argument validation) library, which cannot be had here.
 * It holds only the members that this project calls.
 */
package org.bitbucket.dalvezo.requirements;

/**
 * Verifies the requirements of a value.
 */
public final class Requirements
{
	/**
	 * Starts verifying a value.
	 * <p>
	 * @param <T>   the type of the value
	 * @param value the value
	 * @param name  the name of the value
	 * @return verifier for the value
	 */
	public static <T> ObjectVerifier<T> requireThat(T value, String name)
	{
		return new ObjectVerifier<>(value, name);
	}

	/**
	 * Verifies an object.
	 * <p>
	 * @param <T> the type of the value
	 */
	public static final class ObjectVerifier<T>
	{
		private final T value;
		private final String name;

		ObjectVerifier(T value, String name)
		{
			this.value = value;
			this.name = name;
		}

		/**
		 * Ensures that the value is not null.
		 * <p>
		 * @throws NullPointerException if the value is null
		 */
		public void isNotNull()
		{
			if (value == null)
				throw new NullPointerException(name + " may not be null");
		}
	}

	/**
	 * Prevents construction.
	 */
	private Requirements()
	{
	}
}
