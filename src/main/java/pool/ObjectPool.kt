package pool

import java.util.ArrayList
import java.util.Collections

/**
 * A fixed-size object pool, or a position over a list when built from one.
 */
class ObjectPool
{
  var size: Int = 0
  val items: Any

  /**
   * Creates a ObjectPool with a maximum size of `maxSize`
   * @param maxSize the maximum number of items in the pool
   * @throws IllegalArgumentException if `maxSize` is zero or negative
   */
  constructor(maxSize: Int) {
	if (maxSize <= 0)
	{
	  throw IllegalArgumentException("The max pool size must be > 0")
	}

	this.items = arrayOfNulls<Any>(maxSize)
  }

  /**
   * Creates a position of 1 over a list holding a single `null`.
   */
  constructor() {
	this.size = 1
	this.items = Collections.singletonList<Any?>(null)
  }

  /**
   * Creates a position of 0 over `list`.
   */
  constructor(kind: Int, list: ArrayList<*>) {
	when (kind)
	{
	  2 -> this.items = list
	  else ->
	  {
		this.size = 0
		this.items = list
	  }
	}
  }

  /**
   * Removes the top item from the pool and returns it. If the pool is empty,
   * this method returns `null`.
   * @return the item on top of the pool, or `null` if the pool is empty
   */
  fun acquire(): Any?
  {
	// Only instances built with `maxSize` hold an array here; the list-backed constructors make
	// this cast fail.
	val pool = this.items as Array<Any?>
	if (this.size > 0)
	{
	  // The top item sits at `size - 1`; with size 3 the item at index 2 is returned and size
	  // drops to 2.
	  val itemIndex = this.size - 1
	  val item = pool[itemIndex]
	  // Clearing the slot drops the pool's reference, so a handed-out item is not kept alive by
	  // the pool.
	  pool[itemIndex] = null
	  this.size--
	  return item
	}

	return null
  }

  /**
   * Returns `true` if the position is still inside the backing list,
   * `false` otherwise.
   * @return `true` if the position is before the end of the list
   */
  fun isAvailable(): Boolean
  {
	// Only meaningful for list-backed instances; the `maxSize` constructor stores an array, which
	// fails this cast.
	return this.size < (this.items as List<*>).size
  }

  /**
   * Puts the specified item on top of the pool. If the pool is full,
   * the item is simply ignored
   * @param instance the instance to add to the pool
   * @throws IllegalStateException if the instance is already in the pool
   */
  fun release(instance: Any)
  {
	val pool = this.items as Array<Any?>

	val poolSize = this.size
	// The duplicate check compares by identity and only over the occupied slots, so it costs one
	// pass per release.
	for (i in 0 until poolSize)
	{
	  if (pool[i] === instance)
	  {
		throw IllegalStateException("Already in the pool!")
	  }
	}

	// When the pool is full the instance is dropped without error and the caller keeps the only
	// reference.
	if (this.size < pool.size)
	{
	  pool[this.size] = instance
	  this.size++
	}
  }

}
