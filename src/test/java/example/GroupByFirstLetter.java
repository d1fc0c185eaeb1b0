package example;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import org.bitbucket.dalvezo.guava.stream.MultimapCollectorBuilder;

import java.util.Arrays;

/**
 * Groups the words given as arguments by their first letter.
 */
public final class GroupByFirstLetter
{
	/**
	 * @param args the words to group
	 */
	public static void main(String[] args)
	{
		// An empty argument makes charAt(0) throw StringIndexOutOfBoundsException.
		Multimap<Character, String> inOrder = Arrays.stream(args).collect(MultimapCollectorBuilder.<String>builder().
			map(word -> word.charAt(0), word -> word).build());
		System.out.println("build():          " + inOrder);
		// mapComparable lets toTreeMultimap() sort keys and values by natural order without
		// comparators.
		TreeMultimap<Character, String> sorted = Arrays.stream(args).collect(MultimapCollectorBuilder.<String>builder().
			mapComparable(word -> word.charAt(0), word -> word).toTreeMultimap());
		System.out.println("toTreeMultimap(): " + sorted);
	}

	/**
	 * Prevents construction.
	 */
	private GroupByFirstLetter()
	{
	}
}
