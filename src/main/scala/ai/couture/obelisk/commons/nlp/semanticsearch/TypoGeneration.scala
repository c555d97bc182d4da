/*
 * Generates likely misspellings of one word, each paired with a tag naming the kind of typo.
 * generateAllTypoVariants calls private generators for deletions, vowel and sound swaps, suffix
 * additions, transpositions, keyboard-neighbour substitutions and insertions, and doubled keys;
 * each generator returns Array(variant, tag) pairs. The pairs are merged, filtered, sorted by the
 * ranks in variantPriority and folded into a map keyed by variant, so each spelling keeps one tag.
 * All generators read the immutable-in-practice approxKey table. butterFingers draws from the
 * global scala.util.Random, so repeated calls on the same word can return different sets.
 */
package ai.couture.obelisk.commons.nlp.semanticsearch
import scala.collection.mutable.{ ArrayBuffer,HashMap }

object TypoGeneration {

  // Generates all variation for a word 
  def generateAllTypoVariants(word: String): Array[Array[String]] = {

    // Every entry added here is Array(variant, tag), and the tag must be a key of variantPriority,
    // otherwise the sort below throws NoSuchElementException.
    var allVariants: ArrayBuffer[Array[String]] = ArrayBuffer[Array[String]]()
     
    // Insertions or Deletions
    
    if( word.length() > 2 )  allVariants  ++= singleMissingLetter(word )
    
    if( word.length() > 4 )  allVariants  ++= twoMissingLetters(word)
    
    // Returns null when no letter directly repeats. The null check keeps that case out of the
    // list. "coffee" adds ("cofe", "remove_consecutive_letters").
    var collapsedVariant = removeConsecutiveLetters( word ); 
    if( collapsedVariant != null && collapsedVariant.length > 1 ) allVariants += collapsedVariant

    // Replacements

    allVariants ++= vowelDilemma(word)

    // Insertions and Replacements

    allVariants += vowelExtend(word)

    allVariants ++= pluralExtend(word)

    allVariants ++= vowelDilemmaAndPluralExtend1(word)

    allVariants ++= vowelDilemmaAndPluralExtend2(word)

    allVariants ++= vowelDilemmaAndSingleMissingLetter(word)

    allVariants += apostropheS(word)

    // Transpositions:

    allVariants ++= adjacentSwap(word)

    // Three-letter reversals are only generated for words of 5 or more characters.
    if (word.length >= 5) allVariants ++= neighboursSwap(word)

    // Approx key presses:

    allVariants ++= butterFingers(word)

    allVariants ++= butterFingersCompulsory(word)
    
    // Double key presses:
    
    allVariants ++= doublePressSameKey( word )
    
    // Slang wise variations    
    allVariants ++= slangWiseWrongUsage( word )
    
    // ies for wrong usage   
    if( word.endsWith("is") ) allVariants += slangWiseWrongUsageTest( word )
    
    allVariants ++= wrongLetterDoubled( word )
    
    allVariants ++= extraLetters(word )
       
    // Several generators can reproduce the input itself, such as adjacentSwap on "ll" or the j = i
    // + 1 case of wrongLetterDoubled. Those copies are dropped so the word appears once, tagged
    // "rightword", below.
    allVariants = allVariants.filterNot( _(0).equals( word ) )
    
    allVariants += Array(word,"rightword")
    
    // Discards any variant whose text starts or ends with a hyphen. Hyphens inside a variant are
    // kept.
    allVariants = allVariants.filter( x=> (!x(0).startsWith("-") && !x(0).endsWith("-")) )
    
    // sortByPriority orders by descending rank number, so the preferred tags (small numbers,
    // "rightword" = 1) end up last.
    allVariants = allVariants.sortWith( sortByPriority )
    
    var variantTags: HashMap[String,String]  = HashMap()
   
    // A later put overwrites an earlier one, so after the sort a variant produced by several
    // generators keeps its smallest-rank tag. For "ball", "bal" comes from single_missing_letter
    // (13) and remove_consecutive_letters (15), and keeps single_missing_letter.
    for( x <- allVariants )  variantTags += ( x(0) -> x(1) ) 
    
    // productIterator turns each (variant, tag) tuple into Array(variant, tag). Row order follows
    // the HashMap's iteration, not the earlier sort.
    variantTags.toArray.map( _.productIterator.toArray.map(_.toString) )
      
  }

  /**
   * Nearby keys on a QWERTY keyboard, for lowercase letters only. Uppercase letters, digits and
   * symbols have no entry, so the keyboard generators copy them unchanged.
   */
  private val approxKey: HashMap[Char, String] = HashMap('q' -> "was",
    'w' -> "qesad",
    'e' -> "wrdsf",
    'r' -> "etfdg",
    't' -> "rygfh",
    'y' -> "tuhgj",
    'u' -> "yijhk",
    'i' -> "uojkl",
    'o' -> "ipkl",
    'p' -> "ol",
    'a' -> "sqzwx",
    's' -> "adwxqez",
    'd' -> "sfecrxw",
    'f' -> "gdrvct",
    'g' -> "fhtbvyr",
    'h' -> "jgynbu",
    'j' -> "hkunmi",
    'k' -> "jlimo",
    'l' -> "kop",
    'z' -> "xas",
    'x' -> "zcsd",
    'c' -> "xvdf",
    'v' -> "bcfg",
    'b' -> "vngh",
    'n' -> "mbjh",
    'm' -> "njk")

  /**
   * Rank per tag; a smaller number means a more preferred explanation for the variant. It is read
   * only through sortByPriority. Any tag a generator emits must appear here.
   */
  private val variantPriority: HashMap[String, Int] = HashMap("rightword" -> 1,
    "word_gap_dilemma" -> 2,
    "plural_extend" -> 3,
    "vowel_extend" -> 4,
    "apostropheS" -> 5,
    "ies_ending" -> 6,
    "vowel_dilemma" -> 7,
    "butter_fingers_compulsory" -> 8,
    "butter_fingers" -> 9,
    "slangwise_wrong_usage" -> 10,
    "adjacent_swap" -> 11,
    "neighbours_swap" -> 12,
    "single_missing_letter" -> 13,
    "two_missing_letters" -> 14,
    "remove_consecutive_letters" -> 15,
    "double_press_same_key" -> 16,
    "wrong_letter_doubled" -> 17,
    "head_letters" -> 18,
    "extra_letters" -> 19,
    "vowel_dilemma_p_extend1" -> 20,
    "vowel_dilemma_p_extend2" -> 21,
    "vow_dil_single_missing" -> 22)

  /**
   * Strict greater-than gives descending rank order and returns false for equal ranks, which is
   * the strict comparison sortWith expects.
   */
  private def sortByPriority(x: Array[String], y: Array[String]): Boolean = ( variantPriority(x(1)) > variantPriority(y(1)) )

  /**
   * Prefixes whose length runs from 3 up to word.length - 3. "jackets" (7) yields "jac" and
   * "jack"; any word shorter than 7 yields nothing.
   */
  private def headLetters(word: String): ArrayBuffer[Array[String]] = {

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 3 until word.length - 2) {
      variants += word.substring(0, i)
    }

    variants.toArray

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants) {
      result += Array(variant, "head_letters")
    }

    return result
  }

  /**
   * Makes totalVariants random attempts. In each attempt, every letter that has an approxKey entry
   * is independently replaced by a random neighbour with probability prob, until the change budget
   * runs out. Letters without an entry are copied unchanged.
   */
  private def butterFingers(word: String, prob: Double = 0.2, totalVariants: Int = 100, maxChanges: Int = 4): ArrayBuffer[Array[String]] = {

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()
    var rand = scala.util.Random

    for (i <- 0 until totalVariants) {
      // Each attempt has its own change budget: up to maxChanges + 1 substitutions.
      var changes = 0
      var variant: String = ""
      for (letter <- word) {
        if (!approxKey.contains(letter)) {
          variant += letter
        } else {
          // nextFloat is uniform in [0, 1), so with prob 0.2 roughly one mapped letter in five is
          // replaced. Once changes exceeds maxChanges, the rest of the word is copied.
          if (changes <= maxChanges && rand.nextFloat() <= prob) {
            // Picks uniformly among that letter's neighbours. For 'p' ("ol") each neighbour has a
            // one-in-two chance.
            var index = rand.nextInt(approxKey(letter).length())
            variant += approxKey(letter).charAt(index)
            changes += 1
          } else {
            variant += letter
          }
        }
      }
      variants += variant
    }

    var result = ArrayBuffer[Array[String]]()
    // Attempts in which no letter changed are dropped. Repeated identical attempts stay in the
    // list; the map in generateAllTypoVariants collapses them.
    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "butter_fingers")
    }

    return result
  }

  /**
   * Deterministic counterpart of butterFingers: each mapped position is replaced, one at a time,
   * by each of its first three neighbours. "cat" gives "xat", "vat", "dat", "sat", "qat", "zat",
   * "car", "cay", "cag".
   */
  private def butterFingersCompulsory(word: String): ArrayBuffer[Array[String]] = {

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 0 until word.length()) {
      if (approxKey.contains(word.charAt(i))) {
        // The min keeps the index in range for letters with fewer than three neighbours, such as
        // 'p' (2).
        for (j <- 0 until Math.min(3, approxKey(word.charAt(i)).length())) {
          variants += word.substring(0, i) + approxKey(word.charAt(i)).charAt(j) + word.substring(i + 1)
        }
      }
    }

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "butter_fingers_compulsory")
    }

    return result
  }

  /**
   * One variant per deletable position. "shoe" gives "hoe", "soe", "she", "sho". Deleting twin
   * letters gives the same string twice; later steps deduplicate.
   */
  private def singleMissingLetter(word: String): ArrayBuffer[Array[String]] = {
    val zero: Int = '0'.toInt
    val nine: Int = '9'.toInt

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    // Deleting single letters:
    for (i <- 0 until word.length()) {
      // Digit characters are never deleted, so "ab1" yields only "b1" and "a1".
      if (!(zero <= word.charAt(i) && word.charAt(i) <= nine)) {
        variants += word.substring(0, i) + word.substring(i + 1);
      }
    }

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "single_missing_letter")
    }
    return result
  }

  /**
   * Collapses every run of identical adjacent characters to one ("bookkeeper" becomes "bokeper").
   * It returns a pair only if at least one run was collapsed, else null.
   */
  private def removeConsecutiveLetters(word: String): Array[String] = {
    var atleastOne: Boolean = false
    // take(1) returns "" for an empty word instead of throwing. The loop then does not run, and
    // the method returns null.
    var variant: String = "" + word.take(1)
    for (i <- 1 until word.length()) {
      if (word.charAt(i) != word.charAt(i - 1)) variant += word.charAt(i)
      else atleastOne = true
    }
    if (atleastOne) Array(variant, "remove_consecutive_letters")
    else null
  }

  /**
   * Deletes every pair of non-digit positions i < j, so an all-letter word of length n yields
   * n(n-1)/2 variants. For example, "boots" gives 10 variants, with "bots" among the repeats.
   */
  private def twoMissingLetters(word: String): ArrayBuffer[Array[String]] = {
    val zero: Int = '0'.toInt
    val nine: Int = '9'.toInt

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 0 until word.length()) {
      if (!(zero <= word.charAt(i) && word.charAt(i) <= nine)) {
        for (j <- i + 1 until word.length()) {
          if (!(zero <= word.charAt(j) && word.charAt(j) <= nine)) {
            variants += word.substring(0, i) + word.substring(i + 1, j) + word.substring(j + 1);
          }
        }
      }
    }

    var result = ArrayBuffer[Array[String]]()

    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "two_missing_letters")
    }

    return result
  }

  private def vowelExtend(word: String): Array[String] = {
    // Appends a trailing "e", e.g. "cap" becomes "cape".
    return Array(word + "e", "vowel_extend")
  }

  private def pluralExtend(word: String): ArrayBuffer[Array[String]] = {
    var variants: ArrayBuffer[Array[String]] = ArrayBuffer[Array[String]]()

    // Both plural endings are always emitted, whatever the word ends with: "box" gives "boxs" and
    // "boxes".
    variants += Array(word + "s", "plural_extend")
    variants += Array(word + "es", "plural_extend")
    return variants
  }

  private def apostropheS(word: String): Array[String] = {
    return Array(word + "'s", "apostropheS")
  }

  /**
   * Splits the word at each inner position with "-" and with "_", giving 2(n-1) variants; "ab"
   * gives "a-b" and "a_b". The separator never lands at either end.
   */
  private def wordGapDilemma(word: String): ArrayBuffer[Array[String]] = {

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 1 until word.length()) {
      variants += word.substring(0, i) + "-" + word.substring(i)
      variants += word.substring(0, i) + "_" + word.substring(i)
    }

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "word_gap_dilemma")
    }

    return result
  }

  /**
   * Doubles each character in turn: "cat" gives "ccat", "caat", "catt".
   */
  private def doublePressSameKey(word: String): ArrayBuffer[Array[String]] = {

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 0 until word.length()) {
      variants += word.substring(0, i + 1) + word.charAt(i) + word.substring(i + 1)
    }

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants) {
      result += Array(variant, "double_press_same_key")
    }

    return result
  }

  /**
   * For each doubled pair at i, i + 1, it removes one copy and doubles some other letter instead,
   * keeping the length. "ball" (pair at 2) gives "bbal", "baal", and "ball" again, which the
   * filter drops.
   */
  private def wrongLetterDoubled(word: String): ArrayBuffer[Array[String]] = {

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 0 until word.length() - 1) {
      if (word.charAt(i).equals(word.charAt(i + 1))) {

        // For j before the pair: the prefix up to j, then char j twice, then the text between j
        // and i, then everything after i. Net effect: char i is removed and char j is doubled.
        for (j <- 0 until i) variants += word.substring(0, j) + word.charAt(j) + word.charAt(j) + word.substring(j + 1, i) + word.substring(i + 1)
        // For j after the pair: char i is dropped and char j is doubled. When j = i + 1 this
        // rebuilds the original word.
        for (j <- i + 1 until word.length()) variants += word.substring(0, i) + word.substring(i + 1, j) + word.charAt(j) + word.charAt(j) + word.substring(j + 1)
      }
    }

    variants.toArray

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "wrong_letter_doubled")
    }

    return result
  }

  /**
   * Replaces one vowel at a time with the fixed alternatives below. Consonants are ignored, and
   * uppercase vowels do not match. "cat" gives "cet", "cot", "cut".
   */
  private def vowelDilemma(word: String): ArrayBuffer[Array[String]] = {

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 0 until word.length()) {
      if (word.charAt(i).equals('a')) {
        variants += word.substring(0, i) + "e" + word.substring(i + 1)
        variants += word.substring(0, i) + "o" + word.substring(i + 1)
        variants += word.substring(0, i) + "u" + word.substring(i + 1)
      } else if (word.charAt(i).equals('e')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "i" + word.substring(i + 1)
        variants += word.substring(0, i) + "o" + word.substring(i + 1)
      } else if (word.charAt(i).equals('i')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "e" + word.substring(i + 1)
        // The 'i' and 'o' branches can lengthen the word, e.g. "bit" gives "beet" and "beat".
        variants += word.substring(0, i) + "ee" + word.substring(i + 1)
        variants += word.substring(0, i) + "ea" + word.substring(i + 1)
      } else if (word.charAt(i).equals('o')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "e" + word.substring(i + 1)
        variants += word.substring(0, i) + "u" + word.substring(i + 1)
        variants += word.substring(0, i) + "oo" + word.substring(i + 1)
      } else if (word.charAt(i).equals('u')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "oo" + word.substring(i + 1)
        variants += word.substring(0, i) + "o" + word.substring(i + 1)
      }
    }

    variants.toArray

    var result = ArrayBuffer[Array[String]]()

    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "vowel_dilemma")
    }

    return result
  }

  /**
   * Same vowel substitution, applied after appending "s": "hat" becomes "hats", then "hets",
   * "hots", "huts".
   */
  private def vowelDilemmaAndPluralExtend1(word1: String): ArrayBuffer[Array[String]] = {

    var word = word1 + "s"

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 0 until word.length()) {
      if (word.charAt(i).equals('a')) {
        variants += word.substring(0, i) + "e" + word.substring(i + 1)
        variants += word.substring(0, i) + "o" + word.substring(i + 1)
        variants += word.substring(0, i) + "u" + word.substring(i + 1)
      } else if (word.charAt(i).equals('e')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "i" + word.substring(i + 1)
        variants += word.substring(0, i) + "o" + word.substring(i + 1)
      } else if (word.charAt(i).equals('i')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "e" + word.substring(i + 1)
        variants += word.substring(0, i) + "ee" + word.substring(i + 1)
        variants += word.substring(0, i) + "ea" + word.substring(i + 1)
      } else if (word.charAt(i).equals('o')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "e" + word.substring(i + 1)
        variants += word.substring(0, i) + "u" + word.substring(i + 1)
        variants += word.substring(0, i) + "oo" + word.substring(i + 1)
      } else if (word.charAt(i).equals('u')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "oo" + word.substring(i + 1)
        variants += word.substring(0, i) + "o" + word.substring(i + 1)
      }
    }

    variants.toArray

    var result = ArrayBuffer[Array[String]]()
    // The comparison is against the extended word, not the caller's word.
    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "vowel_dilemma_p_extend1")
    }

    return result
  }

  /**
   * Appends "es" first, so the added 'e' is itself swapped. "hat" becomes "hates", giving "hetes",
   * "hotes", "hutes" plus "hatas", "hatis", "hatos".
   */
  private def vowelDilemmaAndPluralExtend2(word1: String): ArrayBuffer[Array[String]] = {
    var word = word1 + "es"

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 0 until word.length()) {
      if (word.charAt(i).equals('a')) {
        variants += word.substring(0, i) + "e" + word.substring(i + 1)
        variants += word.substring(0, i) + "o" + word.substring(i + 1)
        variants += word.substring(0, i) + "u" + word.substring(i + 1)
      } else if (word.charAt(i).equals('e')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "i" + word.substring(i + 1)
        variants += word.substring(0, i) + "o" + word.substring(i + 1)
      } else if (word.charAt(i).equals('i')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "e" + word.substring(i + 1)
        variants += word.substring(0, i) + "ee" + word.substring(i + 1)
        variants += word.substring(0, i) + "ea" + word.substring(i + 1)
      } else if (word.charAt(i).equals('o')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "e" + word.substring(i + 1)
        variants += word.substring(0, i) + "u" + word.substring(i + 1)
        variants += word.substring(0, i) + "oo" + word.substring(i + 1)
      } else if (word.charAt(i).equals('u')) {
        variants += word.substring(0, i) + "a" + word.substring(i + 1)
        variants += word.substring(0, i) + "oo" + word.substring(i + 1)
        variants += word.substring(0, i) + "o" + word.substring(i + 1)
      }
    }

    variants.toArray

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "vowel_dilemma_p_extend2")
    }

    return result
  }

  /**
   * Combines a single non-digit deletion with one vowel substitution on the shortened word. "boat"
   * minus 'b' is "oat", which yields "aat", "eat", "uat", "ooat", among others.
   */
  private def vowelDilemmaAndSingleMissingLetter(word: String): ArrayBuffer[Array[String]] = {

    val zero: Int = '0'.toInt
    val nine: Int = '9'.toInt

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    // Deleting single letters:
    for (i <- 0 until word.length()) {
      if (!(zero <= word.charAt(i) && word.charAt(i) <= nine)) {
        // Only the variant strings are kept; vowelDilemma's tag is replaced by this method's own
        // tag below.
        variants ++= vowelDilemma(word.substring(0, i) + word.substring(i + 1)).map(_(0))
      }
    }

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants.filterNot(_.equals(word))) {
      result += Array(variant, "vow_dil_single_missing")
    }
    return result
  }

  private def slangWiseWrongUsageTest(word: String): Array[String] = {
    // Drops the last two characters and adds "ies". The caller invokes this only for words ending
    // in "is".
    return Array(word.substring(0, word.length() - 2) + "ies", "ies_ending")
  }

  /**
   * Sound-alike spelling swaps at each position. For example, "phone" gives "fhone" and "phhone"
   * from the 'p' rule and "fone" from the "ph" rule.
   */
  private def slangWiseWrongUsage(word: String): ArrayBuffer[Array[String]] = {

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    var n = word.length()

    // Three separate if-chains run at every position: single letters, then two-letter groups, then
    // three-letter groups. So one position can add variants from all three.
    for (i <- 0 until word.length()) {

      if (word.charAt(i).equals('c')) {
        variants += word.substring(0, i) + "k" + word.substring(i + 1)
        variants += word.substring(0, i) + "ck" + word.substring(i + 1)
        variants += word.substring(0, i) + "s" + word.substring(i + 1)
      } else if (word.charAt(i).equals('d')) {
        variants += word.substring(0, i) + "dh" + word.substring(i + 1)
        variants += word.substring(0, i) + "th" + word.substring(i + 1)
      } else if (word.charAt(i).equals('f')) {
        variants += word.substring(0, i) + "ph" + word.substring(i + 1)
        variants += word.substring(0, i) + "p" + word.substring(i + 1)
      } else if (word.charAt(i).equals('g')) {
        variants += word.substring(0, i) + "j" + word.substring(i + 1)
      } else if (word.charAt(i).equals('i')) {
        variants += word.substring(0, i) + "y" + word.substring(i + 1)
      } else if (word.charAt(i).equals('j')) {
        variants += word.substring(0, i) + "z" + word.substring(i + 1)
        variants += word.substring(0, i) + "g" + word.substring(i + 1)
      } else if (word.charAt(i).equals('k')) {
        variants += word.substring(0, i) + "c" + word.substring(i + 1)
        variants += word.substring(0, i) + "ck" + word.substring(i + 1)
        variants += word.substring(0, i) + "kh" + word.substring(i + 1)
      } else if (word.charAt(i).equals('p')) {
        variants += word.substring(0, i) + "f" + word.substring(i + 1)
        variants += word.substring(0, i) + "ph" + word.substring(i + 1)
      } else if (word.charAt(i).equals('s')) {
        variants += word.substring(0, i) + "c" + word.substring(i + 1)
        variants += word.substring(0, i) + "z" + word.substring(i + 1)
        variants += word.substring(0, i) + "sh" + word.substring(i + 1)
      } else if (word.charAt(i).equals('t')) {
        variants += word.substring(0, i) + "th" + word.substring(i + 1)
        variants += word.substring(0, i) + "ti" + word.substring(i + 1)
        variants += word.substring(0, i) + "te" + word.substring(i + 1)
        variants += word.substring(0, i) + "tee" + word.substring(i + 1)
        variants += word.substring(0, i) + "tea" + word.substring(i + 1)
      } else if (word.charAt(i).equals('v')) {
        variants += word.substring(0, i) + "w" + word.substring(i + 1)
      } else if (word.charAt(i).equals('w')) {
        variants += word.substring(0, i) + "v" + word.substring(i + 1)
      } else if (word.charAt(i).equals('y')) {
        variants += word.substring(0, i) + "i" + word.substring(i + 1)
      } else if (word.charAt(i).equals('z')) {
        variants += word.substring(0, i) + "j" + word.substring(i + 1)
        variants += word.substring(0, i) + "s" + word.substring(i + 1)
      }

      // The i < n - 1 guard keeps charAt(i + 1) in range; each pair rule replaces both characters.
      if (i < n - 1 && word.charAt(i).equals('c') && word.charAt(i + 1).equals('k')) {
        variants += word.substring(0, i) + "c" + word.substring(i + 2)
        variants += word.substring(0, i) + "k" + word.substring(i + 2)
        variants += word.substring(0, i) + "ch" + word.substring(i + 2)

      } else if (i < n - 1 && word.charAt(i).equals('s') && word.charAt(i + 1).equals('h')) {
        variants += word.substring(0, i) + "ch" + word.substring(i + 2)
        variants += word.substring(0, i) + "s" + word.substring(i + 2)
      } else if (i < n - 1 && word.charAt(i).equals('c') && word.charAt(i + 1).equals('h')) {
        variants += word.substring(0, i) + "c" + word.substring(i + 2)
        variants += word.substring(0, i) + "sh" + word.substring(i + 2)
        variants += word.substring(0, i) + "tch" + word.substring(i + 2)
      } else if (i < n - 1 && word.charAt(i).equals('t') && word.charAt(i + 1).equals('h')) {
        variants += word.substring(0, i) + "t" + word.substring(i + 2)
        variants += word.substring(0, i) + "d" + word.substring(i + 2)
        variants += word.substring(0, i) + "dh" + word.substring(i + 2)
      } else if (i < n - 1 && word.charAt(i).equals('p') && word.charAt(i + 1).equals('h')) {
        variants += word.substring(0, i) + "f" + word.substring(i + 2)
      } else if (i < n - 1 && word.charAt(i).equals('o') && word.charAt(i + 1).equals('o')) {
        variants += word.substring(0, i) + "u" + word.substring(i + 2)
      } else if (i < n - 1 && word.charAt(i).equals('e') && word.charAt(i + 1).equals('e')) {
        variants += word.substring(0, i) + "i" + word.substring(i + 2)
      } else if (i < n - 1 && word.charAt(i).equals('a') && word.charAt(i + 1).equals('l')) {
        variants += word.substring(0, i) + "le" + word.substring(i + 2)
      } else if (i < n - 1 && word.charAt(i).equals('l') && word.charAt(i + 1).equals('e')) {
        variants += word.substring(0, i) + "al" + word.substring(i + 2)
        variants += word.substring(0, i) + "el" + word.substring(i + 2)
        variants += word.substring(0, i) + "il" + word.substring(i + 2)
      }

      // The i < n - 2 guard keeps all three characters in range; "bear" gives "bare" and "bere".
      if (i < n - 2 && word.charAt(i).equals('e') && word.charAt(i + 1).equals('a') && word.charAt(i + 2).equals('r')) {
        variants += word.substring(0, i) + "are" + word.substring(i + 3)
        variants += word.substring(0, i) + "ere" + word.substring(i + 3)
      } else if (i < n - 2 && word.charAt(i).equals('a') && word.charAt(i + 1).equals('r') && word.charAt(i + 2).equals('e')) {
        variants += word.substring(0, i) + "ear" + word.substring(i + 3)
        variants += word.substring(0, i) + "ere" + word.substring(i + 3)
      } else if (i < n - 2 && word.charAt(i).equals('e') && word.charAt(i + 1).equals('r') && word.charAt(i + 2).equals('e')) {
        variants += word.substring(0, i) + "ear" + word.substring(i + 3)
        variants += word.substring(0, i) + "are" + word.substring(i + 3)
      }

    }

    var result = ArrayBuffer[Array[String]]()
    // No self-match filter here; generateAllTypoVariants removes any variant equal to the input
    // afterwards.
    for (variant <- variants) {
      result += Array(variant, "slangwise_wrong_usage")
    }

    return result
  }

  /**
   * Swaps each pair of neighbouring characters: "cat" gives "act" and "cta". Swapping equal
   * letters reproduces the word, which the caller drops.
   */
  private def adjacentSwap(word: String): ArrayBuffer[Array[String]] = {

    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 1 until word.length()) {
      variants += word.substring(0, i - 1) + word.charAt(i) + word.charAt(i - 1) + word.substring(i + 1)
    }

    variants.toArray

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants) {
      result += Array(variant, "adjacent_swap")
    }
    return result
  }

  /**
   * Reverses each window of three characters, which swaps its outer two. There is one variant per
   * middle position, so n - 2 in all.
   */
  private def neighboursSwap(word: String): ArrayBuffer[Array[String]] = {
    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 1 until word.length() - 1) {
      // For "plate" with i = 1: "" + 'a' + 'l' + 'p' + "te" gives "alpte".
      variants += word.substring(0, i - 1) + word.charAt(i + 1) + word.charAt(i) + word.charAt(i - 1) + word.substring(i + 2)
    }

    variants.toArray

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants) {
      result += Array(variant, "neighbours_swap")
    }
    return result
  }

  /**
   * For each letter with keyboard neighbours, it inserts each neighbour both before and after that
   * letter. A letter with k neighbours adds 2k variants, e.g. "to" yields "rto", "tro", "ito",
   * "toi".
   */
  private def extraLetters(word: String): ArrayBuffer[Array[String]] = {
    var variants: ArrayBuffer[String] = ArrayBuffer[String]()

    for (i <- 0 until word.length()) {
      var res: Option[String] = approxKey.get(word.charAt(i))

      res.foreach { x =>
        {
          // Inserting after position i produces the same string as inserting the same letter
          // before position i + 1. These duplicates are collapsed by the variant map in
          // generateAllTypoVariants.
          x.foreach(letter => {
            // insert on the left
            if (0 == i) {
              variants += letter + word.substring(0)
            } else {
              variants += word.substring(0, i) + letter + word.substring(i)
            }
            // insert on the right
            if (word.length() - 1 == i) {
              variants += word.substring(0) + letter
            } else {
              variants += word.substring(0, i + 1) + letter + word.substring(i + 1)
            }
          })
        }
      }
    }

    variants.toArray

    var result = ArrayBuffer[Array[String]]()
    for (variant <- variants) {
      result += Array(variant, "extra_letters")
    }

    return result
  }
}
