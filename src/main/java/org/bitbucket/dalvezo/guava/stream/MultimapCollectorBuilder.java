package org.bitbucket.dalvezo.guava.stream;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.TreeMultimap;

import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collector.Characteristics;

import static java.util.stream.Collector.Characteristics.CONCURRENT;
import static java.util.stream.Collector.Characteristics.UNORDERED;
import static org.bitbucket.dalvezo.guava.stream.CharacteristicsHelper.addIdentityFinish;
import static org.bitbucket.dalvezo.requirements.Requirements.requireThat;

/**
 * A {@code Collector} builder that creates a {@link Multimap Multimap}.
 */
public final class MultimapCollectorBuilder
{
	@SuppressWarnings(
	{
		"UnnecessaryReturnStatement",
		"null"
	})
	private static <E, K, V, A extends Multimap<K, V>> BiConsumer<A, E> getAccumulator(
		Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper)
	{
		// Only code in this class calls this method. Every caller passes mapping functions that
		// requireThat has already checked, so the asserts only document that precondition.
		assert keyMapper != null;
		assert valueMapper != null;
		// The key is mapped and checked before the value mapper runs, so a null key means
		// valueMapper is never called for that element. Both checks happen before put, so a
		// rejected element leaves the container unchanged. Nulls are rejected here whatever the
		// container is, even though ArrayListMultimap itself would accept them.
		return (map, entry) ->
		{
			K key = keyMapper.apply(entry);
			if (key == null)
				throw new IllegalArgumentException("keyMapper(" + entry + ") returned null");
			V value = valueMapper.apply(entry);
			if (value == null)
				throw new IllegalArgumentException("valueMapper(" + entry + ") returned null");
			map.put(key, value);
		};
	}

	private static <K, V, A extends Multimap<K, V>> BinaryOperator<A> getCombiner()
	{
		// This mutates and returns left and drops right. That is allowed because both come from
		// the supplier and belong to this reduction. Appending right after left keeps encounter
		// order in list containers when UNORDERED is absent.
		return (left, right) ->
		{
			left.putAll(right);
			return left;
		};
	}

	/**
	 * A fluent builder for the Collector.
	 * <p>
	 * @param <E> the type of elements to be collected
	 */
	public static final class Step1<E>
	{
		Step1()
		{
		}

		/**
		 * Maps the elements in the Stream to a Multimap key-value pair.
		 * <p>
		 * @param <K>         the type of keys maintained by the multimap
		 * @param <V>         the type of values in the multimap
		 * @param keyMapper   a mapping function to produce keys
		 * @param valueMapper a mapping function to produce values
		 * @return the next step of the builder
		 * @throws NullPointerException if any of the arguments are null
		 */
		public <K, V> Step2ForObject<E, K, V> map(Function<? super E, ? extends K> keyMapper,
			Function<? super E, ? extends V> valueMapper)
		{
			return new Step2ForObject<>(keyMapper, valueMapper);
		}

		/**
		 * Maps the elements in the Stream to a Multimap key-value pair.
		 * <p>
		 * @param <K>         the type of keys maintained by the multimap
		 * @param <V>         the type of values in the multimap
		 * @param keyMapper   a mapping function to produce keys
		 * @param valueMapper a mapping function to produce values
		 * @return the next step of the builder
		 * @throws NullPointerException if any of the arguments are null
		 */
		public <K extends Comparable<K>, V extends Comparable<V>> Step2ForComparable<E, K, V> mapComparable(
			Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper)
		{
			return new Step2ForComparable<>(keyMapper, valueMapper);
		}
	}

	@SuppressWarnings("PublicInnerClass")
	public static final class Step2ForObject<E, K, V>
		implements Step2<E, K, V>
	{
		private final Function<? super E, ? extends K> keyMapper;
		private final Function<? super E, ? extends V> valueMapper;

		Step2ForObject(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper)
		{
			// A null mapping function is rejected when map() or mapComparable() is called, before
			// any stream is collected.
			requireThat(keyMapper, "keyMapper").isNotNull();
			requireThat(valueMapper, "valueMapper").isNotNull();
			this.keyMapper = keyMapper;
			this.valueMapper = valueMapper;
		}

		/**
		 * Preserves the order in which elements were encountered in the Stream.
		 * <p>
		 * This method causes {@link LinkedListMultimap LinkedListMultimap} to be used.
		 * <p>
		 * @return the next step of the builder
		 */
		@Override
		public Step3ForObject<E, K, V, LinkedListMultimap<K, V>> preserveOrder()
		{
			// No characteristics are passed, so the collector is ordered and non-concurrent.
			// Parallel partial results are combined left to right, and the LinkedListMultimap
			// keeps encounter order across all keys.
			return new Step3ForObject<E, K, V, LinkedListMultimap<K, V>>(keyMapper, valueMapper, LinkedListMultimap::create);
		}

		/**
		 * The resulting Multimap is concurrent and values are unordered.
		 * <p>
		 * @return the next step of the builder
		 */
		@Override
		public Step3ForObject<E, K, V, Multimap<K, V>> concurrent()
		{
			// Under CONCURRENT a parallel stream may feed one shared container from several
			// threads, so each put must go through the synchronized wrapper. UNORDERED is also
			// needed, because the stream only reduces concurrently when the collector or the
			// stream is unordered. The order of values under a key is then not deterministic.
			Supplier<Multimap<K, V>> concurrentContainer =
				() -> Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, concurrentContainer,
				CONCURRENT, UNORDERED);
		}

		/**
		 * Generates the Multimap instances using the specified supplier.
		 * <p>
		 * @param <A>             the type of resulting Multimap
		 * @param container       a function which returns a new, mutable Multimap
		 *                        into which the results will be inserted. If the supplied container does not maintain
		 *                        insertion order then you must supply either {@link Characteristics#UNORDERED UNORDERED}
		 *                        or {@link Characteristics#CONCURRENT CONCURRENT}.
		 * @param characteristics indicates which characteristics this Collector possesses. None are assumed by
		 *                        default.
		 * @return the next step of the builder
		 * @throws NullPointerException if any of the arguments are null
		 */
		@Override
		public <A extends Multimap<K, V>> Step3ForObject<E, K, V, A> container(Supplier<A> container,
			Characteristics... characteristics)
			throws NullPointerException
		{
			// The characteristics array is passed through as given. An empty array makes the
			// collector ordered and non-concurrent, whatever the container does with order.
			return new Step3ForObject<E, K, V, A>(keyMapper, valueMapper, container, characteristics);
		}

		/**
		 * Generates the Multimap using
		 * {@link ArrayListMultimap#create() ArrayListMultimap.create()}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, Multimap<K, V>> build()
		{
			// The default container is ArrayListMultimap with no characteristics. It keeps
			// duplicate pairs and keeps the encounter order of values under each key.
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				build();
		}

		/**
		 * Generates an
		 * {@link ArrayListMultimap ArrayListMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, ArrayListMultimap<K, V>> toArrayListMultimap()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				toArrayListMultimap();
		}

		/**
		 * Generates a
		 * {@link HashMultimap HashMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, HashMultimap<K, V>> toHashMultimap()
		{
			// The intermediate HashMultimap already merges duplicate key-value pairs, and
			// UNORDERED lets the stream drop ordering. Entries (a,1),(a,1),(a,2) give a container
			// of size 2, and the copied result has the same size.
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, HashMultimap::create,
				UNORDERED).toHashMultimap();
		}

		/**
		 * Generates a
		 * {@link LinkedHashMultimap LinkedHashMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, LinkedHashMultimap<K, V>> toLinkedHashMultimap()
		{
			// The intermediate container is a HashMultimap marked UNORDERED, so the insertion
			// order the LinkedHashMultimap records is the order it reads from that container.
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, HashMultimap::create,
				UNORDERED).toLinkedHashMultimap();
		}

		/**
		 * Generates a
		 * {@link LinkedListMultimap
		 * LinkedListMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, LinkedListMultimap<K, V>> toLinkedListMultimap()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				toLinkedListMultimap();
		}

		/**
		 * Generates a {@link TreeMultimap TreeMultimap} using the provided key and value comparators.
		 * <p>
		 * @param keyComparator   the comparator that determines the key ordering
		 * @param valueComparator the comparator that determines the value ordering within a key
		 * @return the Collector
		 * @throws NullPointerException if any of the arguments are null
		 */
		@Override
		public Collector<E, Multimap<K, V>, TreeMultimap<K, V>> toTreeMultimap(Comparator<? super K> keyComparator,
			Comparator<? super V> valueComparator)
			throws NullPointerException
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				toTreeMultimap(keyComparator, valueComparator);
		}

		/**
		 * Builds an {@link ImmutableListMultimap ImmutableListMultimap}.
		 * <p>
		 * @return a configured builder
		 */
		@Override
		public ImmutableListMultimapBuilder<E, K, V, Multimap<K, V>> asImmutableListMultimap()
		{
			// The intermediate ArrayListMultimap keeps duplicate pairs, so ImmutableListMultimap
			// keeps them too, while ImmutableSetMultimap merges them in its finisher.
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				asImmutableListMultimap();
		}

		/**
		 * Builds an {@link ImmutableSetMultimap ImmutableSetMultimap}.
		 * <p>
		 * @return a configured builder
		 */
		@Override
		public ImmutableSetMultimapBuilder<E, K, V, Multimap<K, V>> asImmutableSetMultimap()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				asImmutableSetMultimap();
		}

		/**
		 * Generates the Multimap using the provided finishing transformation.
		 * <p>
		 * @param <R>      the type of the result
		 * @param finisher a function to be applied to the intermediate result container to produce the final result.
		 *                 Should make no assumptions about whether the result maintains insertion order.
		 * @return the Collector
		 */
		@Override
		public <R extends Multimap<K, V>> Collector<E, Multimap<K, V>, R> transform(
			Function<Multimap<K, V>, R> finisher)
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				transform(finisher);
		}
	}

	@SuppressWarnings("PublicInnerClass")
	public static final class Step2ForComparable<E, K extends Comparable<K>, V extends Comparable<V>>
		implements Step2<E, K, V>, FinalStepForComparable<E, K, V, Multimap<K, V>>
	{
		private final Function<? super E, ? extends K> keyMapper;
		private final Function<? super E, ? extends V> valueMapper;

		Step2ForComparable(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper)
		{
			requireThat(keyMapper, "keyMapper").isNotNull();
			requireThat(valueMapper, "valueMapper").isNotNull();
			this.keyMapper = keyMapper;
			this.valueMapper = valueMapper;
		}

		/**
		 * Preserves the order in which elements were encountered in the Stream.
		 * <p>
		 * This method causes {@link LinkedListMultimap LinkedListMultimap} to be used.
		 * <p>
		 * @return the next step of the builder
		 */
		@Override
		public Step3ForObject<E, K, V, LinkedListMultimap<K, V>> preserveOrder()
		{
			// This returns a Step3ForObject even though K and V are Comparable. After
			// preserveOrder(), only the comparator form of toTreeMultimap is reachable.
			return new Step3ForObject<E, K, V, LinkedListMultimap<K, V>>(keyMapper, valueMapper, LinkedListMultimap::create);
		}

		/**
		 * The resulting Multimap is concurrent and values are unordered.
		 * <p>
		 * @return the next step of the builder
		 */
		@Override
		public Step3ForObject<E, K, V, Multimap<K, V>> concurrent()
		{
			Supplier<Multimap<K, V>> concurrentContainer =
				() -> Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, concurrentContainer,
				CONCURRENT, UNORDERED);
		}

		/**
		 * Generates the Multimap instances using the specified supplier.
		 * <p>
		 * @param <A>             the type of resulting Multimap
		 * @param container       a function which returns a new, mutable Multimap
		 *                        into which the results will be inserted. If the supplied container does not maintain
		 *                        insertion order then you must supply either {@link Characteristics#UNORDERED UNORDERED}
		 *                        or {@link Characteristics#CONCURRENT CONCURRENT}.
		 * @param characteristics indicates which characteristics this Collector possesses. None are assumed by
		 *                        default.
		 * @return the next step of the builder
		 * @throws NullPointerException if any of the arguments are null
		 */
		@Override
		public <A extends Multimap<K, V>> Step3ForObject<E, K, V, A> container(Supplier<A> container,
			Characteristics... characteristics)
			throws NullPointerException
		{
			return new Step3ForObject<E, K, V, A>(keyMapper, valueMapper, container, characteristics);
		}

		/**
		 * Generates the Multimap using
		 * {@link ArrayListMultimap#create() ArrayListMultimap.create()}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, Multimap<K, V>> build()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				build();
		}

		/**
		 * Generates an
		 * {@link ArrayListMultimap ArrayListMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, ArrayListMultimap<K, V>> toArrayListMultimap()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				toArrayListMultimap();
		}

		/**
		 * Generates a
		 * {@link HashMultimap HashMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, HashMultimap<K, V>> toHashMultimap()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, HashMultimap::create,
				UNORDERED).toHashMultimap();
		}

		/**
		 * Generates a
		 * {@link LinkedHashMultimap LinkedHashMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, LinkedHashMultimap<K, V>> toLinkedHashMultimap()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, HashMultimap::create,
				UNORDERED).toLinkedHashMultimap();
		}

		/**
		 * Generates a
		 * {@link LinkedListMultimap LinkedListMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, LinkedListMultimap<K, V>> toLinkedListMultimap()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				toLinkedListMultimap();
		}

		/**
		 * Generates a {@link TreeMultimap TreeMultimap} using the natural ordering of the keys and values.
		 * <p>
		 * Note that in order to be consistent with the {@link Multimap#equals(java.lang.Object) equals} method
		 * contract, the natural ordering must be "consistent with equals". See the {@link java.util.Set} contract
		 * for a brief discussion of the meaning of this phrase.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, Multimap<K, V>, TreeMultimap<K, V>> toTreeMultimap()
		{
			// This is the only place a Step3ForComparable is made. Every other path, including
			// preserveOrder() and container(), leads to a Step3ForObject, which has no
			// natural-order toTreeMultimap().
			return new Step3ForComparable<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				toTreeMultimap();
		}

		/**
		 * Generates a {@link TreeMultimap TreeMultimap} using the provided key and value comparators.
		 * <p>
		 * @param keyComparator   the comparator that determines the key ordering
		 * @param valueComparator the comparator that determines the value ordering within a key
		 * @return the Collector
		 * @throws NullPointerException if any of the arguments are null
		 */
		@Override
		@SuppressWarnings("NullableProblems")
		public Collector<E, Multimap<K, V>, TreeMultimap<K, V>> toTreeMultimap(Comparator<? super K> keyComparator,
			Comparator<? super V> valueComparator)
			throws NullPointerException
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				toTreeMultimap(keyComparator, valueComparator);
		}

		/**
		 * Builds an {@link ImmutableListMultimap ImmutableListMultimap}.
		 * <p>
		 * @return a configured builder
		 */
		@Override
		public ImmutableListMultimapBuilder<E, K, V, Multimap<K, V>> asImmutableListMultimap()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				asImmutableListMultimap();
		}

		/**
		 * Builds an {@link ImmutableSetMultimap ImmutableSetMultimap}.
		 * <p>
		 * @return a configured builder
		 */
		@Override
		public ImmutableSetMultimapBuilder<E, K, V, Multimap<K, V>> asImmutableSetMultimap()
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				asImmutableSetMultimap();
		}

		/**
		 * Generates the Multimap using the provided finishing transformation.
		 * <p>
		 * @param <R>      the type of the result
		 * @param finisher a function to be applied to the intermediate result container to produce the final result.
		 *                 Should make no assumptions about whether the result maintains insertion order.
		 * @return the Collector
		 */
		@Override
		public <R extends Multimap<K, V>> Collector<E, Multimap<K, V>, R> transform(
			Function<Multimap<K, V>, R> finisher)
		{
			return new Step3ForObject<E, K, V, Multimap<K, V>>(keyMapper, valueMapper, ArrayListMultimap::create).
				transform(finisher);
		}
	}

	private abstract static class AbstractStep3<E, K, V, A extends Multimap<K, V>>
		implements FinalStepForObject<E, K, V, A>
	{
		private final Function<? super E, ? extends K> keyMapper;
		private final Function<? super E, ? extends V> valueMapper;
		protected final Supplier<A> container;
		protected final Characteristics[] characteristics;
		protected final BiConsumer<A, E> accumulator;
		/**
		 * The combiner lambda captures nothing, so one instance can serve every collector this
		 * step builds.
		 */
		protected final BinaryOperator<A> combiner = getCombiner();

		AbstractStep3(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper,
			Supplier<A> container, Characteristics... characteristics)
			throws NullPointerException
		{
			// The arguments are checked again here because container() lets callers supply their
			// own container and characteristics. Those values reach this constructor without any
			// earlier check.
			requireThat(keyMapper, "keyMapper").isNotNull();
			requireThat(valueMapper, "valueMapper").isNotNull();
			requireThat(container, "container").isNotNull();
			requireThat(characteristics, "characteristics").isNotNull();
			this.keyMapper = keyMapper;
			this.valueMapper = valueMapper;
			this.container = container;
			this.characteristics = characteristics;
			// One accumulator is created per step and shared by every collector built from it. It
			// holds only the two mapping functions, so reuse across streams has no shared mutable
			// state.
			this.accumulator = getAccumulator(keyMapper, valueMapper);
		}

		/**
		 * Generates the Multimap.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, A, Multimap<K, V>> build()
		{
			// The finisher returns its argument, so the collected Multimap is the very container
			// the supplier made, still mutable. addIdentityFinish is used only here because every
			// other finisher returns a new object and must not be skipped.
			return Collector.of(container, accumulator, combiner, t -> t, addIdentityFinish(characteristics));
		}

		/**
		 * Generates an
		 * {@link ArrayListMultimap ArrayListMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, A, ArrayListMultimap<K, V>> toArrayListMultimap()
		{
			// ArrayListMultimap::create binds to the create(Multimap) overload here. Every entry
			// is copied into a new instance, even when the container is already an
			// ArrayListMultimap.
			return Collector.of(container, accumulator, combiner, ArrayListMultimap::create, characteristics);
		}

		/**
		 * Generates a
		 * {@link HashMultimap HashMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, A, HashMultimap<K, V>> toHashMultimap()
		{
			return Collector.of(container, accumulator, combiner, HashMultimap::create, characteristics);
		}

		/**
		 * Generates a
		 * {@link LinkedHashMultimap LinkedHashMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, A, LinkedHashMultimap<K, V>> toLinkedHashMultimap()
		{
			return Collector.of(container, accumulator, combiner, LinkedHashMultimap::create, characteristics);
		}

		/**
		 * Generates a
		 * {@link LinkedListMultimap
		 * LinkedListMultimap}.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, A, LinkedListMultimap<K, V>> toLinkedListMultimap()
		{
			return Collector.of(container, accumulator, combiner, LinkedListMultimap::create, characteristics);
		}

		/**
		 * Generates a {@link TreeMultimap TreeMultimap} using the provided key and value comparators.
		 * <p>
		 * @param keyComparator   the comparator that determines the key ordering
		 * @param valueComparator the comparator that determines the value ordering within a key
		 * @return the Collector
		 * @throws NullPointerException if any of the arguments are null
		 */
		@Override
		public Collector<E, A, TreeMultimap<K, V>> toTreeMultimap(Comparator<? super K> keyComparator,
			Comparator<? super V> valueComparator)
			throws NullPointerException
		{
			// The comparators are checked when the collector is built, so a null fails before any
			// stream runs rather than at finish time.
			requireThat(keyComparator, "keyComparator").isNotNull();
			requireThat(valueComparator, "valueComparator").isNotNull();
			return Collector.of(container, accumulator, combiner, theContainer ->
			{
				// The comparators are checked before this lambda exists, so they are non-null
				// here. TreeMultimap keeps sets of values, so duplicate pairs and values that
				// valueComparator ranks as equal merge into one. With a case-insensitive
				// comparator, "A" and "a" under one key leave a single value.
				TreeMultimap<K, V> result = TreeMultimap.create(keyComparator, valueComparator);
				result.putAll(theContainer);
				return result;
			}, characteristics);
		}

		/**
		 * Builds an {@link ImmutableListMultimap ImmutableListMultimap}.
		 * <p>
		 * @return a configured builder
		 */
		@Override
		public ImmutableListMultimapBuilder<E, K, V, A> asImmutableListMultimap()
		{
			// The immutable builder receives the mapping functions, container and characteristics
			// and creates its own accumulator and combiner. It shares nothing mutable with this
			// step.
			return new ImmutableListMultimapBuilder<E, K, V, A>(keyMapper, valueMapper, container, characteristics);
		}

		/**
		 * Builds an {@link ImmutableSetMultimap ImmutableSetMultimap}.
		 * <p>
		 * @return a configured builder
		 */
		@Override
		public ImmutableSetMultimapBuilder<E, K, V, A> asImmutableSetMultimap()
		{
			return new ImmutableSetMultimapBuilder<E, K, V, A>(keyMapper, valueMapper, container, characteristics);
		}

		/**
		 * Generates the Multimap using the provided finishing transformation.
		 * <p>
		 * @param <R>      the type of the result
		 * @param finisher a function to be applied to the intermediate result container to produce the final result.
		 *                 Should make no assumptions about whether the result maintains insertion order.
		 * @return the Collector
		 */
		@Override
		public <R extends Multimap<K, V>> Collector<E, A, R> transform(Function<A, R> finisher)
		{
			// The finisher receives the live container, which might or might not preserve order
			// depending on the supplier and characteristics. Its result is returned as is.
			return Collector.of(container, accumulator, combiner, finisher, characteristics);
		}
	}

	@SuppressWarnings("PublicInnerClass")
	public static final class Step3ForObject<E, K, V, A extends Multimap<K, V>>
		extends AbstractStep3<E, K, V, A>
	{
		Step3ForObject(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper,
			Supplier<A> container, Collector.Characteristics... characteristics)
			throws NullPointerException
		{
			super(keyMapper, valueMapper, container, characteristics);
		}
	}

	@SuppressWarnings("PublicInnerClass")
	public static final class Step3ForComparable<E, K extends Comparable<K>, V extends Comparable<V>,
		A extends Multimap<K, V>>
		extends AbstractStep3<E, K, V, A>
		implements FinalStepForComparable<E, K, V, A>
	{
		Step3ForComparable(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper,
			Supplier<A> container, Collector.Characteristics... characteristics)
			throws NullPointerException
		{
			super(keyMapper, valueMapper, container, characteristics);
		}

		/**
		 * Generates a {@link TreeMultimap TreeMultimap} using the natural ordering of the keys and values.
		 * <p>
		 * Note that in order to be consistent with the {@link Multimap#equals(java.lang.Object) equals} method
		 * contract, the natural ordering must be "consistent with equals". See the {@link java.util.Set} contract
		 * for a brief discussion of the meaning of this phrase.
		 * <p>
		 * @return the Collector
		 */
		@Override
		public Collector<E, A, TreeMultimap<K, V>> toTreeMultimap()
		{
			return Collector.of(container, accumulator, combiner, theContainer ->
			{
				// TreeMultimap.create() needs Comparable keys and values, which is why this method
				// exists only where K and V are bounded by Comparable. Values whose compareTo
				// returns 0 merge into one, as in the comparator variant.
				TreeMultimap<K, V> result = TreeMultimap.create();
				result.putAll(theContainer);
				return result;
			}, characteristics);
		}
	}

	/**
	 * A fluent builder of ImmutableMultimap instances.
	 * <p>
	 * @param <E> the type of elements to be collected
	 * @param <K> the type of keys maintained by the multimap
	 * @param <V> the type of values in the multimap
	 * @param <A> the type of the intermediate aggregation buffer
	 * @param <R> the type of the generated result
	 */
	public abstract static class ImmutableMultimapBuilder<E, K, V, A extends Multimap<K, V>,
		R extends Multimap<K, V>>
	{
		private final Function<? super E, ? extends K> keyMapper;
		private final Function<? super E, ? extends V> valueMapper;
		private final Supplier<A> container;
		private final Characteristics[] characteristics;
		protected Comparator<? super K> keyComparator;
		protected Comparator<? super V> valueComparator;

		protected ImmutableMultimapBuilder(
			Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper,
			Supplier<A> container, Characteristics... characteristics)
		{
			// Only AbstractStep3 and the nested subclasses create this builder, always from fields
			// its constructor has already validated. Asserts are enough here.
			assert (keyMapper != null);
			assert (valueMapper != null);
			assert (container != null);
			assert (characteristics != null);
			this.keyMapper = keyMapper;
			this.valueMapper = valueMapper;
			this.container = container;
			this.characteristics = characteristics;
		}

		/**
		 * A finishing transformation to create the Multimap result.
		 * <p>
		 * @return a finishing transformation
		 */
		protected abstract Function<A, R> getFinisher();

		/**
		 * Generates the Multimap.
		 * <p>
		 * @return the Collector
		 */
		public Collector<E, A, R> build()
		{
			// A new accumulator, combiner and finisher is made on every call. This lets one
			// builder produce several collectors, but all of them read the same comparator fields.
			BiConsumer<A, E> accumulator = getAccumulator(keyMapper, valueMapper);
			BinaryOperator<A> combiner = getCombiner();
			Function<A, R> finisher = getFinisher();
			// The characteristics never gain IDENTITY_FINISH here, because the finisher always
			// returns a new immutable multimap.
			return Collector.of(container, accumulator, combiner, finisher, characteristics);
		}

		/**
		 * Attempts to sort the Multimap by keys.
		 * <p>
		 * @param keyComparator a comparator used to sort the keys
		 * @return the next step of the builder
		 */
		public ImmutableMultimapBuilder<E, K, V, A, R> sortKeys(Comparator<? super K> keyComparator)
		{
			// This mutates and returns the same builder instead of a copy. Passing null clears an
			// earlier comparator, and the finisher then keeps the order in which the container
			// yields keys.
			this.keyComparator = keyComparator;
			return this;
		}

		/**
		 * Attempts to sort the Multimap by values.
		 * <p>
		 * @param valueComparator a comparator used to sort the values
		 * @return the next step of the builder
		 */
		public ImmutableMultimapBuilder<E, K, V, A, R> sortValues(Comparator<? super V> valueComparator)
		{
			this.valueComparator = valueComparator;
			return this;
		}
	}

	@SuppressWarnings("PublicInnerClass")
	public static final class ImmutableListMultimapBuilder<E, K, V, A extends Multimap<K, V>>
		extends ImmutableMultimapBuilder<E, K, V, A, ImmutableListMultimap<K, V>>
	{
		ImmutableListMultimapBuilder(Function<? super E, ? extends K> keyMapper,
			Function<? super E, ? extends V> valueMapper, Supplier<A> container, Characteristics... characteristics)
		{
			super(keyMapper, valueMapper, container, characteristics);
		}

		/**
		 * Maps the intermediate buffer to an ImmutableListMultimap.
		 *
		 * @return a finisher function
		 */
		@Override
		protected Function<A, ImmutableListMultimap<K, V>> getFinisher()
		{
			// The lambda reads keyComparator and valueComparator each time it runs, not when
			// getFinisher() is called. A sortKeys or sortValues call made after build() therefore
			// changes the ordering of collectors that were already built from this builder.
			return theContainer ->
			{
				ImmutableListMultimap.Builder<K, V> builder = ImmutableListMultimap.builder();
				if (keyComparator != null)
					builder.orderKeysBy(keyComparator);
				if (valueComparator != null)
					builder.orderValuesBy(valueComparator);
				builder.putAll(theContainer);
				return builder.build();
			};
		}
	}

	@SuppressWarnings("PublicInnerClass")
	public static final class ImmutableSetMultimapBuilder<E, K, V, A extends Multimap<K, V>>
		extends ImmutableMultimapBuilder<E, K, V, A, ImmutableSetMultimap<K, V>>
	{
		ImmutableSetMultimapBuilder(Function<? super E, ? extends K> keyMapper,
			Function<? super E, ? extends V> valueMapper, Supplier<A> container, Characteristics... characteristics)
		{
			super(keyMapper, valueMapper, container, characteristics);
		}

		/**
		 * Maps the intermediate buffer to an ImmutableSetMultimap.
		 *
		 * @return a finisher function
		 */
		@Override
		protected Function<A, ImmutableSetMultimap<K, V>> getFinisher()
		{
			// The comparator fields are read when the finisher runs, as in the list variant.
			// Duplicate key-value pairs kept by the container collapse here, so (a,1),(a,1) yields
			// one entry.
			return theContainer ->
			{
				ImmutableSetMultimap.Builder<K, V> builder = ImmutableSetMultimap.builder();
				if (keyComparator != null)
					builder.orderKeysBy(keyComparator);
				if (valueComparator != null)
					builder.orderValuesBy(valueComparator);
				builder.putAll(theContainer);
				return builder.build();
			};
		}
	}

	/**
	 * There are no instances; the class only holds nested builder types and static helpers.
	 */
	private MultimapCollectorBuilder()
	{
	}

	/**
	 * Starts building a Collector.
	 * <p>
	 * @param <E> the type of elements to be collected
	 * @return the first step of the builder
	 */
	public static <E> Step1<E> builder()
	{
		return new Step1<>();
	}

	/**
	 * The second step of the builder.
	 * <p>
	 * @param <E> the type of elements to be collected
	 * @param <K> the type of keys maintained by the multimap
	 * @param <V> the type of values in the multimap
	 */
	public interface Step2<E, K, V> extends FinalStepForObject<E, K, V, Multimap<K, V>>
	{
		/**
		 * Preserves the order in which elements were encountered in the Stream.
		 * <p>
		 * This method causes a
		 * {@link LinkedListMultimap
		 * LinkedListMultimap}
		 * to be used.
		 * <p>
		 * @return the next step of the builder
		 */
		Object preserveOrder();

		/**
		 * The resulting Multimap is concurrent and values are unordered.
		 * <p>
		 * @return the next step of the builder
		 */
		Object concurrent();

		/**
		 * Generates the Multimap instances using the specified supplier.
		 * <p>
		 * @param <A>             the type of resulting Multimap
		 * @param container       a function which returns a new, mutable Multimap
		 *                        into which the results will be inserted. If the supplied container does not maintain
		 *                        insertion order then you must supply either
		 *                        {@link Characteristics#UNORDERED UNORDERED}
		 *                        or {@link Characteristics#CONCURRENT CONCURRENT}.
		 * @param characteristics indicates which characteristics this Collector possesses.
		 *                        None are assumed by default.
		 * @return the next step of the builder
		 * @throws NullPointerException if any of the arguments are null
		 */
		<A extends Multimap<K, V>> Object container(Supplier<A> container,
			Characteristics... characteristics)
			throws NullPointerException;

		/**
		 * These overrides fix A to Multimap<K, V> for the step-2 types, whose default container is
		 * always made by a supplier typed as Multimap<K, V>.
		 */
		@Override
		Collector<E, Multimap<K, V>, Multimap<K, V>> build();

		@Override
		Collector<E, Multimap<K, V>, ArrayListMultimap<K, V>> toArrayListMultimap();

		@Override
		Collector<E, Multimap<K, V>, HashMultimap<K, V>> toHashMultimap();

		@Override
		Collector<E, Multimap<K, V>, LinkedHashMultimap<K, V>> toLinkedHashMultimap();

		@Override
		Collector<E, Multimap<K, V>, LinkedListMultimap<K, V>> toLinkedListMultimap();

		@Override
		Collector<E, Multimap<K, V>, TreeMultimap<K, V>> toTreeMultimap(Comparator<? super K> keyComparator,
			Comparator<? super V> valueComparator)
			throws NullPointerException;

		@Override
		ImmutableListMultimapBuilder<E, K, V, Multimap<K, V>> asImmutableListMultimap();

		@Override
		ImmutableSetMultimapBuilder<E, K, V, Multimap<K, V>> asImmutableSetMultimap();

		@Override
		<R extends Multimap<K, V>> Collector<E, Multimap<K, V>, R> transform(Function<Multimap<K, V>, R> finisher);
	}

	/**
	 * The final step of the builder.
	 * <p>
	 * @param <E> the type of elements to be collected
	 * @param <K> the type of keys maintained by the multimap
	 * @param <V> the type of values in the multimap
	 * @param <A> the type of the intermediate aggregation buffer
	 */
	private interface FinalStepForObject<E, K, V, A extends Multimap<K, V>>
	{
		/**
		 * Generates the Multimap.
		 * <p>
		 * @return the Collector
		 */
		Collector<E, A, Multimap<K, V>> build();

		/**
		 * Generates an
		 * {@link ArrayListMultimap ArrayListMultimap}.
		 * <p>
		 * @return the Collector
		 */
		Collector<E, A, ArrayListMultimap<K, V>> toArrayListMultimap();

		/**
		 * Generates a
		 * {@link HashMultimap HashMultimap}.
		 * <p>
		 * @return the Collector
		 */
		Collector<E, A, HashMultimap<K, V>> toHashMultimap();

		/**
		 * Generates a
		 * {@link LinkedHashMultimap LinkedHashMultimap}.
		 * <p>
		 * @return the Collector
		 */
		Collector<E, A, LinkedHashMultimap<K, V>> toLinkedHashMultimap();

		/**
		 * Generates a
		 * {@link LinkedListMultimap LinkedListMultimap}.
		 * <p>
		 * @return the Collector
		 */
		Collector<E, A, LinkedListMultimap<K, V>> toLinkedListMultimap();

		/**
		 * Generates a
		 * {@link TreeMultimap TreeMultimap} using the provided key and value comparators.
		 * <p>
		 * @param keyComparator   the comparator that determines the key ordering
		 * @param valueComparator the comparator that determines the value ordering within a key
		 * @return the Collector
		 * @throws NullPointerException if any of the arguments are null
		 */
		Collector<E, A, TreeMultimap<K, V>> toTreeMultimap(Comparator<? super K> keyComparator,
			Comparator<? super V> valueComparator)
			throws NullPointerException;

		/**
		 * Builds an
		 * {@link ImmutableListMultimap ImmutableListMultimap}.
		 * <p>
		 * @return a configured builder
		 */
		ImmutableListMultimapBuilder<E, K, V, A> asImmutableListMultimap();

		/**
		 * Builds an
		 * {@link ImmutableSetMultimap ImmutableSetMultimap}.
		 * <p>
		 * @return a configured builder
		 */
		ImmutableSetMultimapBuilder<E, K, V, A> asImmutableSetMultimap();

		/**
		 * Generates the Multimap using the provided finishing transformation.
		 * <p>
		 * @param <R>      the type of the result
		 * @param finisher a function to be applied to the intermediate result container to produce the final result.
		 *                 Should make no assumptions about whether the result maintains insertion order.
		 * @return the Collector
		 */
		<R extends Multimap<K, V>> Collector<E, A, R> transform(Function<A, R> finisher);
	}

	/**
	 * The final step of the builder.
	 * <p>
	 * @param <E> the type of elements to be collected
	 * @param <K> the type of keys maintained by the multimap
	 * @param <V> the type of values in the multimap
	 * @param <A> the type of the intermediate aggregation buffer
	 */
	private interface FinalStepForComparable<E, K extends Comparable<K>, V extends Comparable<V>,
		A extends Multimap<K, V>> extends FinalStepForObject<E, K, V, A>
	{
		/**
		 * Generates a {@link TreeMultimap TreeMultimap} using the natural ordering of the keys and values.
		 * <p>
		 * Note that in order to be consistent with the {@link Multimap#equals(java.lang.Object) equals} method
		 * contract, the natural ordering must be "consistent with equals". See the {@link java.util.Set} contract
		 * for a brief discussion of the meaning of this phrase.
		 * <p>
		 * @return the Collector
		 */
		Collector<E, A, TreeMultimap<K, V>> toTreeMultimap();
	}
}
