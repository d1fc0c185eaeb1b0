/*
 * Exercises the staged multimap collector builder against a fixed six-word stream, checking which
 * multimap type each terminal method yields, how keys and values come out ordered, and which
 * characteristics the collectors report. Most tests start from byFirstLetter(), which keys each
 * word by its first letter and keeps the word itself as the value. Because "kiwi" occurs twice,
 * set-based results hold 5 entries and list-based ones hold 6, which is how several assertions
 * tell them apart. The last tests check that null arguments fail early with a NullPointerException
 * naming the argument, and that a mapper returning null fails with an IllegalArgumentException
 * naming the mapper and the element.
 */
package org.bitbucket.dalvezo.guava.stream;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import org.junit.jupiter.api.Test;

import java.util.Comparator;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static java.util.stream.Collector.Characteristics.CONCURRENT;
import static java.util.stream.Collector.Characteristics.IDENTITY_FINISH;
import static java.util.stream.Collector.Characteristics.UNORDERED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public final class MultimapCollectorBuilderTest
{
	/**
	 * Uses a one-character substring rather than charAt, so keys are Strings; an empty word would
	 * throw, which the fixed words never contain.
	 */
	private static final Function<String, String> FIRST_LETTER = word -> word.substring(0, 1);

	private static Stream<String> words()
	{
		// Keys come out as p, k, p, l, p, k; the repeated "kiwi" gives the duplicate key-value
		// pair that set multimaps collapse.
		return Stream.of("plum", "kiwi", "peach", "lime", "pear", "kiwi");
	}

	/**
	 * Returns a new step on every call, so no test shares builder state with another.
	 */
	private static MultimapCollectorBuilder.Step2ForObject<String, String, String> byFirstLetter()
	{
		return MultimapCollectorBuilder.<String>builder().map(FIRST_LETTER, Function.identity());
	}

	@Test
	public void buildCollectsIntoTheSuppliedArrayListMultimap()
	{
		Collector<String, Multimap<String, String>, Multimap<String, String>> collector = byFirstLetter().build();
		assertTrue(collector.characteristics().contains(IDENTITY_FINISH));
		Multimap<String, String> result = words().collect(collector);
		assertInstanceOf(ArrayListMultimap.class, result);
		assertEquals(ImmutableList.of("plum", "peach", "pear"), result.get("p"));
		assertEquals(ImmutableList.of("kiwi", "kiwi"), result.get("k"));
		// Needs no assertion: if the result were immutable this put would throw and fail the test.
		result.put("x", "mutable");
	}

	@Test
	public void preserveOrderKeepsEncounterOrderAcrossKeys()
	{
		Multimap<String, String> result = words().collect(byFirstLetter().preserveOrder().build());
		assertInstanceOf(LinkedListMultimap.class, result);
		// All six values, the duplicate included, come back in stream order, not grouped by key.
		assertEquals(ImmutableList.of("plum", "kiwi", "peach", "lime", "pear", "kiwi"),
			ImmutableList.copyOf(result.values()));

		// Keys cycle 0, 1, 2, yet values must still read 0 to 999 in order, so the parallel
		// partial results have to be combined in encounter order.
		Multimap<Integer, Integer> parallel = IntStream.range(0, 1000).boxed().parallel().
			collect(MultimapCollectorBuilder.<Integer>builder().map(i -> i % 3, i -> i).preserveOrder().build());
		assertEquals(IntStream.range(0, 1000).boxed().collect(ImmutableList.toImmutableList()),
			ImmutableList.copyOf(parallel.values()));
	}

	@Test
	public void concurrentCollectsEveryElementOfAParallelStream()
	{
		Collector<Integer, Multimap<Integer, Integer>, Multimap<Integer, Integer>> collector =
			MultimapCollectorBuilder.<Integer>builder().map(i -> i % 7, i -> i).concurrent().build();
		assertTrue(collector.characteristics().containsAll(ImmutableList.of(CONCURRENT, UNORDERED)));
		Multimap<Integer, Integer> result = IntStream.range(0, 20_000).boxed().parallel().collect(collector);
		assertEquals(20_000, result.size());
		// Key 0 receives 0, 7, ..., 19999, that is 2858 values; 20000 / 7 is 2857 in integer
		// division, hence the added 1.
		assertEquals(20_000 / 7 + 1, result.get(0).size());
	}

	@Test
	public void containerUsesTheSuppliedMultimap()
	{
		MultimapCollectorBuilder.Step3ForObject<String, String, String, TreeMultimap<String, String>> step =
			byFirstLetter().container(TreeMultimap::create, UNORDERED);
		Multimap<String, String> result = words().collect(step.build());
		assertInstanceOf(TreeMultimap.class, result);
		// The TreeMultimap stores values per key as a set, so the second "kiwi" is dropped: 6
		// words give 5 entries.
		assertEquals(5, result.size());
		// build() must not add IDENTITY_FINISH to the characteristics that the step's other collectors share
		assertInstanceOf(ArrayListMultimap.class, words().collect(step.toArrayListMultimap()));
	}

	@Test
	public void namedMultimapTypes()
	{
		assertEquals(6, words().collect(byFirstLetter().toArrayListMultimap()).size());
		HashMultimap<String, String> hash = words().collect(byFirstLetter().toHashMultimap());
		// HashMultimap also drops the duplicate pair, while the LinkedListMultimap below keeps it
		// and holds 6.
		assertEquals(5, hash.size());
		LinkedHashMultimap<String, String> linkedHash = words().collect(byFirstLetter().toLinkedHashMultimap());
		assertEquals(5, linkedHash.size());
		LinkedListMultimap<String, String> linkedList = words().collect(byFirstLetter().toLinkedListMultimap());
		assertEquals(6, linkedList.size());
	}

	@Test
	public void toTreeMultimapOrdersByTheComparators()
	{
		// Lowercasing the key puts "Plum" and "pear" under "p"; the case-insensitive value
		// comparator treats "PEAR" as equal to "pear", so only the first one seen stays, and
		// reverse key order lists "p" before "k".
		TreeMultimap<String, String> result = Stream.of("pear", "Plum", "kiwi", "PEAR").collect(
			MultimapCollectorBuilder.<String>builder().map(word -> word.substring(0, 1).toLowerCase(),
				Function.identity()).toTreeMultimap(Comparator.reverseOrder(), String.CASE_INSENSITIVE_ORDER));
		assertEquals(ImmutableList.of("p", "k"), ImmutableList.copyOf(result.keySet()));
		assertEquals(ImmutableList.of("pear", "Plum"), ImmutableList.copyOf(result.get("p")));
	}

	@Test
	public void mapComparableToTreeMultimapUsesNaturalOrder()
	{
		TreeMultimap<String, String> result = words().collect(
			MultimapCollectorBuilder.<String>builder().mapComparable(FIRST_LETTER, Function.identity()).
				toTreeMultimap());
		// Natural order sorts keys as k, l, p and the values of "p" alphabetically, unlike the
		// stream order plum, peach, pear.
		assertEquals(ImmutableList.of("k", "l", "p"), ImmutableList.copyOf(result.keySet()));
		assertEquals(ImmutableList.of("peach", "pear", "plum"), ImmutableList.copyOf(result.get("p")));
	}

	@Test
	public void immutableMultimapsAreSorted()
	{
		ImmutableListMultimap<String, String> list = words().collect(byFirstLetter().asImmutableListMultimap().
			sortKeys(Comparator.naturalOrder()).sortValues(Comparator.naturalOrder()).build());
		assertEquals(ImmutableList.of("k", "l", "p"), list.keySet().asList());
		// The list multimap keeps both "kiwi" values, whereas the set multimap below keeps one.
		assertEquals(ImmutableList.of("kiwi", "kiwi"), list.get("k"));
		assertEquals(ImmutableList.of("peach", "pear", "plum"), list.get("p"));

		ImmutableSetMultimap<String, String> set = words().collect(byFirstLetter().asImmutableSetMultimap().
			sortKeys(Comparator.reverseOrder()).sortValues(Comparator.reverseOrder()).build());
		assertEquals(ImmutableList.of("p", "l", "k"), set.keySet().asList());
		assertEquals(ImmutableList.of("kiwi"), set.get("k").asList());
		assertEquals(ImmutableList.of("plum", "pear", "peach"), set.get("p").asList());
	}

	@Test
	public void transformReturnsTheFinishersResult()
	{
		HashMultimap<String, String> target = HashMultimap.create();
		// The finisher's return value becomes the collector's result, so the same target instance
		// must come back; being a HashMultimap it holds 5 entries.
		HashMultimap<String, String> result = words().collect(byFirstLetter().transform(container ->
		{
			target.putAll(container);
			return target;
		}));
		assertSame(target, result);
		assertEquals(5, result.size());
	}

	@Test
	public void nullArgumentsAreRejectedBeforeAnyStreamRuns()
	{
		MultimapCollectorBuilder.Step1<String> builder = MultimapCollectorBuilder.builder();
		// Each call must throw while the collector is being configured, and the message must
		// contain the argument's name.
		assertNullRejected("keyMapper", () -> builder.map(null, Function.identity()));
		assertNullRejected("valueMapper", () -> builder.mapComparable(FIRST_LETTER, null));
		assertNullRejected("container", () -> byFirstLetter().container(null));
		assertNullRejected("keyComparator", () -> byFirstLetter().toTreeMultimap(null, Comparator.naturalOrder()));
		// Calling preserveOrder() first shows the comparator check still applies after another
		// step.
		assertNullRejected("valueComparator",
			() -> byFirstLetter().preserveOrder().toTreeMultimap(Comparator.naturalOrder(), null));
	}

	private static void assertNullRejected(String name, Runnable call)
	{
		// The method reference adapts the Runnable to the Executable that assertThrows takes.
		NullPointerException e = assertThrows(NullPointerException.class, call::run);
		// The actual message is passed as the failure text so a mismatch shows what was thrown.
		assertTrue(e.getMessage().contains(name), e.getMessage());
	}

	@Test
	public void mapperReturningNullIsRejected()
	{
		// The first element is "plum", so the error must name the mapper and that element; the
		// value case below reaches the same check through toHashMultimap().
		IllegalArgumentException key = assertThrows(IllegalArgumentException.class, () -> words().collect(
			MultimapCollectorBuilder.<String>builder().map(word -> null, Function.identity()).build()));
		assertTrue(key.getMessage().contains("keyMapper(plum)"), key.getMessage());
		IllegalArgumentException value = assertThrows(IllegalArgumentException.class, () -> words().collect(
			MultimapCollectorBuilder.<String>builder().map(FIRST_LETTER, word -> null).toHashMultimap()));
		assertTrue(value.getMessage().contains("valueMapper(plum)"), value.getMessage());
	}
}
