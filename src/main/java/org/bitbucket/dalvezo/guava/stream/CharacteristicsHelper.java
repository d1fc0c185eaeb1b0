package org.bitbucket.dalvezo.guava.stream;

import java.util.Arrays;
import java.util.stream.Collector.Characteristics;

import static java.util.stream.Collector.Characteristics.IDENTITY_FINISH;

/**
 * Helper functions for {@link Characteristics}.
 */
final class CharacteristicsHelper
{
	/**
	 * Adds {@link Characteristics#IDENTITY_FINISH IDENTITY_FINISH} to a collector's characteristics.
	 * <p>
	 * @param characteristics the characteristics of a collector; the array is left unchanged
	 * @return a new array holding {@code characteristics} and {@code IDENTITY_FINISH}, once
	 */
	static Characteristics[] addIdentityFinish(Characteristics... characteristics)
	{
		// A copy is returned even when IDENTITY_FINISH is already present, so it is never listed
		// twice and the caller's array is never shared.
		for (Characteristics characteristic: characteristics)
		{
			if (characteristic == IDENTITY_FINISH)
				return characteristics.clone();
		}
		// For example, {UNORDERED} becomes {UNORDERED, IDENTITY_FINISH}.
		Characteristics[] result = Arrays.copyOf(characteristics, characteristics.length + 1);
		result[characteristics.length] = IDENTITY_FINISH;
		return result;
	}

	/**
	 * Prevents construction.
	 */
	private CharacteristicsHelper()
	{
	}
}
