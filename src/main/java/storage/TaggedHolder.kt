/*
 * TaggedHolder keeps four untyped slots whose meaning is set by the constructor that filled them
 * and by kind, and each method casts the slots to the types its own role expects. Roles shown here
 * include a call dispatcher with waiting and running deques, a serializer and parser registry, an
 * action-mode callback adapter, a run-once initializer guarded by a mutex and a deferred, and a
 * completion callback for a preferences migration. A holder whose slots start empty acts as a
 * builder: setters fill the slots, and a build method checks them before constructing its result.
 * Calling a method on a holder built for another role makes its casts fail or makes it read the
 * wrong data.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.x0_2
import h2.j0_2
import h2.k0_2
import h2.l0_2
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.io.InterruptedIOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import m0.a1_2
import m0.m0_2
import okhttp3.internal.threadFactory

/**
 * Multi-purpose holder; [kind] selects which role the four slots play.
 */
class TaggedHolder : p2.i_2<Void?>, v2.d_2
{
  // Fixed at construction; setKeySize and setDefaultTagSize branch on the value 11.
  val kind: Int
  // Casting a slot that is still null to a non-null type throws, so a role's slots must be filled
  // before its methods read them.
  var first: Any? = null
  var fourth: Any? = null
  var second: Any? = null
  var third: Any? = null

  // Sets only kind and leaves all four slots null, so a build method reports "not set" until the
  // matching setters have run.
  constructor(kind: Int, flag: Boolean)
  {
	this.kind = kind
  }

  constructor(kind: Int)
  {
	this.kind = kind
	when (kind)
	{
	  1 ->
	  {
		// second holds calls waiting to run and third holds running calls; promoteAndExecute moves
		// calls from second to third, and finishCall removes them from third.
		this.second = ArrayDeque<k4.g_2>()
		this.third = ArrayDeque<k4.g_2>()
		this.fourth = ArrayDeque<k4.g_2>()
	  }
	  2 ->
	  {
		// first, second, third and fourth are read by registerSerializer, registerParser,
		// registerSerializerForG and registerParserForG respectively.
		this.first = HashMap<Any, Any>()
		this.second = HashMap<Any, Any>()
		this.third = HashMap<Any, Any>()
		this.fourth = HashMap<Any, Any>()
	  }
	  7 ->
	  {
		this.first = HashSet<Any>()
		this.second = x0_2(21)
		this.third = x0_2(20)
	  }
	  else ->
	  {
		this.first = s.e_2<Any?>(0)
		this.third = SparseArray<Any>()
		this.fourth = s.h_2<Any?, Any?>()
		this.second = s.e_2<Any?>(0)
	  }
	}
  }

  constructor(scope: CoroutineScope, onComplete: (Throwable?) -> Unit, consumer: m0.j0_2)
  {
	this.kind = 6
	this.first = scope
	this.second = consumer
	// An unlimited channel never runs out of capacity, so a send never waits for room.
	this.third = Channel<Any?>(Channel.UNLIMITED)
	this.fourth = androidx.lifecycle.c0_2(12)
	// The completion handler is installed only when the scope's context holds a Job; a scope
	// without one gets no handler.
	val job = scope.coroutineContext[Job]
	if (job != null)
	{
	  job.invokeOnCompletion(a1_2(onComplete, this))
	}
  }

  // The HashMap copy constructors give this holder its own maps, so later registrations here do
  // not add entries to the registry's maps.
  constructor(registry: l0_2)
  {
	this.kind = 2
	this.first = HashMap(registry.a)
	this.second = HashMap(registry.b)
	this.third = HashMap(registry.c)
	this.fourth = HashMap(registry.d)
  }

  // third caches the action-mode wrappers and fourth maps each framework menu to its wrapped menu;
  // both caches are reused across callbacks.
  constructor(
	context: Context,
	callback: ActionMode.Callback
	)
  {
	this.kind = 4
	this.second = context
	this.first = callback
	this.third = ArrayList<l.e_2?>()
	this.fourth = s.j_2<Menu, Menu>(0)
  }

  constructor(store: m0_2, list: List<*>)
  {
	this.kind = 5
	this.fourth = store
	this.first = Mutex()
	this.second = CompletableDeferred<Unit>()
	// toList takes a snapshot, so later changes to the caller's list do not change which
	// migrations initialize sees.
	this.third = list.toList()
  }

  constructor(storage: p2.c_2, preferences: SharedPreferences, callback: p2.i_2<Void?>, algorithm: String)
  {
	this.kind = 8
	this.fourth = storage
	this.first = preferences
	this.second = callback
	this.third = algorithm
  }

  // Records an error reply in second, third and fourth; success records a result in first.
  override fun a(details: Any?, message: String?)
  {
	this.second = "sqlite_error"
	this.third = message
	this.fourth = details
  }

  // Migration failure handler: it either wipes the data or hands the wrapped error to the inner
  // callback.
  override fun b(error: Exception)
  {
	val callback = this.second as p2.i_2<Void?>
	val preferences = this.first as SharedPreferences
	Log.e("FlutterSecureStorage", "Data migration failed: " + error.message, error)
	val storage = this.fourth as p2.c_2
	// With the reset option set, the data is deleted and the migrated flag is committed, just as
	// onSuccess does, and the error is not passed on.
	if (storage.a_3.c)
	{
	  Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
	  storage.d(preferences, callback)
	  val editor = preferences.edit()
	  editor.putBoolean("ENCRYPTED_PREFERENCES_MIGRATED", true)
	  editor.commit()
	  return
	}
	// Without the reset option, the algorithm string held in third is named in the message, and
	// the original error is kept as the cause.
	Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
	val message = "Migration failed after algorithm change (" + (this.third as String?) +
		"). Enable resetOnError=true or call deleteAll()."
	callback.b(Exception(message, error))
  }

  // Reads first as key size, second as tag size, third as hash type and fourth as variant, and
  // checks that each is set before checking any range.
  @Throws(GeneralSecurityException::class)
  fun buildHmacParameters(): i2.m_2
  {
	val keySize = this.first as Int?
	if (keySize == null)
	{
	  throw GeneralSecurityException("key size is not set")
	}
	if (this.second as Int? == null)
	{
	  throw GeneralSecurityException("tag size is not set")
	}
	if (this.third as i2.k_2? == null)
	{
	  throw GeneralSecurityException("hash type is not set")
	}
	if (this.fourth as i2.l_2? == null)
	{
	  throw GeneralSecurityException("variant is not set")
	}
	// Example: a key size of 12 fails here, even if the tag size is also out of range, because the
	// key size is checked first.
	if (keySize < 16)
	{
	  throw InvalidAlgorithmParameterException(String.format("Invalid key size in bytes %d; must be at least 16 bytes",
		  keySize))
	}
	val tagSize = this.second as Int
	val hashType = this.third as i2.k_2
	if (tagSize < 10)
	{
	  throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSize))
	}
	// Tag size limits by hash type are b ≤ 20, c ≤ 28, d ≤ 32, e ≤ 48 and f ≤ 64. Example: tag
	// size 24 with d passes, while 24 with b throws. Any other hash type is rejected.
	if (hashType === i2.k_2.b)
	{
	  if (tagSize > 20)
	  {
		throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize))
	  }
	}
	else if (hashType === i2.k_2.c)
	{
	  if (tagSize > 28)
	  {
		throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize))
	  }
	}
	else if (hashType === i2.k_2.d)
	{
	  if (tagSize > 32)
	  {
		throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize))
	  }
	}
	else if (hashType === i2.k_2.e)
	{
	  if (tagSize > 48)
	  {
		throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize))
	  }
	}
	else
	{
	  if (hashType !== i2.k_2.f)
	  {
		throw GeneralSecurityException("unknown hash type; must be SHA256, SHA384 or SHA512")
	  }
	  if (tagSize > 64)
	  {
		throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize))
	  }
	}
	return i2.m_2(keySize, tagSize, this.fourth as i2.l_2, hashType)
  }

  // Needs parameters in first, the two key materials in second and third, and an optional ID in
  // fourth.
  @Throws(GeneralSecurityException::class)
  fun buildAesCtrHmacAeadKey(): z1.f_2
  {
	val parameters = this.first as z1.j_2?
	if (parameters == null)
	{
	  throw GeneralSecurityException("Cannot build without parameters")
	}
	// If either key material is missing, the flow skips to the "without key material" error at the
	// end.
	val aesKeyBytes = this.second as androidx.lifecycle.c0_2?
	if (aesKeyBytes != null)
	{
	  val hmacKeyBytes = this.third as androidx.lifecycle.c0_2?
	  if (hmacKeyBytes != null)
	  {
		if (parameters.a != (aesKeyBytes.e as o2.a_2).a.size)
		{
		  throw GeneralSecurityException("AES key size mismatch")
		}
		if (parameters.b != (hmacKeyBytes.e as o2.a_2).a.size)
		{
		  throw GeneralSecurityException("HMAC key size mismatch")
		}
		// Whether an ID is present must agree with parameters.a(), whichever way it goes.
		if (parameters.a() && this.fourth as Int? == null)
		{
		  throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
		}
		if (!parameters.a() && this.fourth as Int? != null)
		{
		  throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
		}
		// The variant picks the output prefix: j gets the fixed h2.s_2.a, i gets h2.s_2.a(ID) and
		// h gets h2.s_2.b(ID).
		val variant = parameters.e
		val outputPrefix: o2.a_2
		if (variant === z1.i_2.j)
		{
		  outputPrefix = h2.s_2.a
		}
		else if (variant === z1.i_2.i)
		{
		  outputPrefix = h2.s_2.a(this.fourth as Int)
		}
		else
		{
		  if (variant !== z1.i_2.h)
		  {
			throw IllegalStateException("Unknown AesCtrHmacAeadParameters.Variant: " + variant)
		  }
		  outputPrefix = h2.s_2.b(this.fourth as Int)
		}
		return z1.f_2(parameters, aesKeyBytes, hmacKeyBytes, outputPrefix, this.fourth as Int?)
	  }
	}
	throw GeneralSecurityException("Cannot build without key material")
  }

  // Slots are first key size, second IV size, third tag size and fourth variant, as filled by
  // setKeySize, setIvSize or setDefaultIvSize, and setDefaultTagSize.
  @Throws(GeneralSecurityException::class)
  fun buildIvTagParameters(): z1.m_2
  {
	val keySize = this.first as Int?
	if (keySize == null)
	{
	  throw GeneralSecurityException("Key size is not set")
	}
	if (this.second as Int? == null)
	{
	  throw GeneralSecurityException("IV size is not set")
	}
	if (this.fourth as z1.i_2? == null)
	{
	  throw GeneralSecurityException("Variant is not set")
	}
	if (this.third as Int? == null)
	{
	  throw GeneralSecurityException("Tag size is not set")
	}
	return z1.m_2(keySize, this.second as Int, this.third as Int, this.fourth as z1.i_2)
  }

  // Uses the same slots as buildIvTagParameters but checks the variant before the IV and tag
  // sizes, so when several are unset a different one is reported.
  @Throws(GeneralSecurityException::class)
  fun buildVariantIvTagParameters(): z1.p_2
  {
	val keySize = this.first as Int?
	if (keySize == null)
	{
	  throw GeneralSecurityException("Key size is not set")
	}
	if (this.fourth as z1.i_2? == null)
	{
	  throw GeneralSecurityException("Variant is not set")
	}
	if (this.second as Int? == null)
	{
	  throw GeneralSecurityException("IV size is not set")
	}
	if (this.third as Int? == null)
	{
	  throw GeneralSecurityException("Tag size is not set")
	}
	return z1.p_2(keySize, this.second as Int, this.third as Int, this.fourth as z1.i_2)
  }

  /**
   * Reads the current data, running the pending migrations under the store's lock when there are any,
   * and puts the result into the store's cache.
   */
  suspend fun initialize()
  {
	val store = this.fourth as m0_2
	val migrations = this.third as List<*>?
	val data: m0.c_2
	// A null migration list and an empty one both take the plain read path.
	if (migrations != null && !migrations.isEmpty())
	{
	  data = store.g().b(m0.l_2(store, this, null)) as m0.c_2
	}
	else
	{
	  data = m0_2.f(store, false) as m0.c_2
	}
	// The cache is updated only after a read succeeds; if the read throws, the cache is left
	// unchanged.
	store.l.q(data)
  }

  // Ends a running call and frees its slots.
  fun finishCall(call: k4.g_2)
  {
	// The per-call counter checked against 5 in promoteAndExecute is decremented before the deque
	// is checked.
	call.f.decrementAndGet()
	val runningCalls = this.third as ArrayDeque<k4.g_2>
	synchronized(this)
	{
	  if (!runningCalls.remove(call))
	  {
		throw AssertionError("Call wasn't in-flight!")
	  }
	}
	// A slot has been freed, so waiting calls may now start.
	promoteAndExecute()
  }

  // Matches wrappers by identity on wrapper.b, so each action mode maps to a single cached
  // wrapper; a miss creates and appends a new one.
  fun getActionModeWrapper(actionMode: l.a_2): l.e_2
  {
	val wrappers = this.third as ArrayList<l.e_2?>
	val size = wrappers.size
	for (i in 0 until size)
	{
	  val wrapper = wrappers[i]
	  if (wrapper != null && wrapper.b === actionMode)
	  {
		return wrapper
	  }
	}
	val wrapper = l.e_2(this.second as Context, actionMode)
	wrappers.add(wrapper)
	return wrapper
  }

  // Points inside the app's private "lib" directory at the platform name for "flutter", such as
  // libflutter.so on Android; the file's existence is not checked.
  fun findLibraryFile(context: Context): File
  {
	val libraryName = System.mapLibraryName("flutter")
	return File(context.getDir("lib", Context.MODE_PRIVATE), libraryName)
  }

  fun log(format: String, vararg args: Any?)
  {
	// Locale.US keeps number formatting independent of the device locale. The message is built
	// even when fourth is null and nothing is sent.
	val message = String.format(Locale.US, format, *args)
	if (this.fourth as i2.b_2? != null)
	{
	  FlutterJNI.a(message)
	}
  }

  // Adapts both the action mode and the item before handing them to the framework callback.
  fun onActionItemClicked(actionMode: l.a_2, item: MenuItem): Boolean
  {
	return (this.first as ActionMode.Callback).onActionItemClicked(getActionModeWrapper(actionMode),
		m.u_2(this.second as Context, item as a0.a_2))
  }

  fun onCreateActionMode(actionMode: l.a_2, menu: Menu): Boolean
  {
	val callback = this.first as ActionMode.Callback
	val wrapper = getActionModeWrapper(actionMode)
	val menus = this.fourth as s.j_2<Menu, Menu>
	var wrappedMenu = menus.get(menu)
	// Each menu is wrapped at most once and reused from fourth afterwards.
	if (wrappedMenu == null)
	{
	  wrappedMenu = m.c0_2(this.second as Context, menu as m.n_2)
	  menus.put(menu, wrappedMenu)
	}
	return callback.onCreateActionMode(wrapper, wrappedMenu)
  }

  // Picks calls under the lock, then submits them outside it, so executor work and failure
  // callbacks never run while this monitor is held.
  fun promoteAndExecute()
  {
	val executableCalls = ArrayList<k4.g_2>()
	synchronized(this)
	{
	  val iterator = (this.second as ArrayDeque<k4.g_2>).iterator()
	  while (iterator.hasNext())
	  {
		val call = iterator.next()
		// At most 64 calls run at once, and at most 5 per host.
		if ((this.third as ArrayDeque<k4.g_2>).size >= 64)
		{
		  break
		}
		// A call at its limit of 5 stays queued and the loop moves on. Example: with 63 running,
		// the first eligible call makes 64, and the next pass breaks before the second.
		if (call.f.get() < 5)
		{
		  iterator.remove()
		  call.f.incrementAndGet()
		  executableCalls.add(call)
		  (this.third as ArrayDeque<k4.g_2>).add(call)
		}
	  }
	}

	val size = executableCalls.size
	for (i in 0 until size)
	{
	  val call = executableCalls[i]
	  val executor: ThreadPoolExecutor
	  synchronized(this)
	  {
		// The executor is created lazily on first use. It has no core threads and no thread cap,
		// and its SynchronousQueue hands each task straight to a thread; idle threads end after 60
		// seconds.
		if (this.first as ThreadPoolExecutor? == null)
		{
		  this.first = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(),
			  threadFactory(h4.b_2.f + " Dispatcher", false))
		}
		executor = this.first as ThreadPoolExecutor
	  }
	  val realCall = call.g
	  var success = false
	  try
	  {
		executor.execute(call)
		success = true
	  }
	  catch (e: RejectedExecutionException)
	  {
		// A rejected submit is reported to the call as an InterruptedIOException whose cause is
		// the rejection.
		val ioException = InterruptedIOException("executor rejected")
		ioException.initCause(e)
		realCall.h(ioException)
		call.e.onFailure(realCall, ioException)
	  }
	  finally
	  {
		// A call that was never submitted is finished through its dispatcher so its slots are
		// released.
		if (!success)
		{
		  realCall.e.e.finishCall(call)
		}
	  }
	}
  }

  // Each registerX method keys by class and object type; re-registering an existing key is
  // accepted only when the objects are equal in both directions, and the existing entry is then
  // kept.
  @Throws(GeneralSecurityException::class)
  fun registerParser(parser: h2.c_2)
  {
	val key = j0_2(h2.f0_2::class.java, parser.a)
	val parsers = this.second as HashMap<Any, Any>
	if (parsers.containsKey(key))
	{
	  val existing = parsers[key]!!
	  // Example: registering a second parser for the same key that is not equal to the first one
	  // throws instead of replacing it.
	  if (existing != parser || parser != existing)
	  {
		throw GeneralSecurityException("Attempt to register non-equal parser for already existing object of type: " + key)
	  }
	  return
	}
	parsers[key] = parser
  }

  // Handles a successful migration.
  override fun onSuccess(result: Void?)
  {
	val editor = (this.first as SharedPreferences).edit()
	editor.putBoolean("ENCRYPTED_PREFERENCES_MIGRATED", true)
	// commit writes synchronously, so the flag is stored before the inner callback hears of
	// success.
	editor.commit()
	(this.second as p2.i_2<Void?>).onSuccess(null)
  }

  @Throws(GeneralSecurityException::class)
  fun registerSerializer(serializer: h2.e_2)
  {
	val key = k0_2(serializer.a, h2.f0_2::class.java)
	val serializers = this.first as HashMap<Any, Any>
	if (serializers.containsKey(key))
	{
	  val existing = serializers[key]!!
	  if (existing != serializer || serializer != existing)
	  {
		throw GeneralSecurityException("Attempt to register non-equal serializer for already existing object of type: " + key)
	  }
	  return
	}
	serializers[key] = serializer
  }

  @Throws(GeneralSecurityException::class)
  fun registerParserForG(parser: h2.t_2)
  {
	val key = j0_2(h2.g0_2::class.java, parser.a)
	val parsers = this.fourth as HashMap<Any, Any>
	if (parsers.containsKey(key))
	{
	  val existing = parsers[key]!!
	  if (existing != parser || parser != existing)
	  {
		throw GeneralSecurityException("Attempt to register non-equal parser for already existing object of type: " + key)
	  }
	  return
	}
	parsers[key] = parser
  }

  @Throws(GeneralSecurityException::class)
  fun registerSerializerForG(serializer: h2.v_2)
  {
	val key = k0_2(serializer.a, h2.g0_2::class.java)
	val serializers = this.third as HashMap<Any, Any>
	if (serializers.containsKey(key))
	{
	  val existing = serializers[key]!!
	  if (existing != serializer || serializer != existing)
	  {
		throw GeneralSecurityException("Attempt to register non-equal serializer for already existing object of type: " + key)
	  }
	  return
	}
	serializers[key] = serializer
  }

  /**
   * Runs [initialize] once under the lock, then completes the deferred held in [second].
   */
  suspend fun runIfNeeded()
  {
	// Fast path that skips the lock once the deferred has completed.
	if ((this.second as CompletableDeferred<*>).isCompleted)
	{
	  return
	}
	val mutex = this.first as Mutex
	mutex.lock()
	try
	{
	  // Checked again under the lock because another coroutine may have finished initialize while
	  // this one waited. If initialize throws, the deferred stays incomplete and the unlock in
	  // finally lets the next caller retry.
	  if (!(this.second as CompletableDeferred<*>).isCompleted)
	  {
		initialize()
		(this.second as CompletableDeferred<Unit>).complete(Unit)
	  }
	}
	finally
	{
	  mutex.unlock()
	}
  }

  // Stores a success reply in first, which a holder used as a reply sink exposes alongside the
  // error slots.
  override fun success(result: Any?)
  {
	this.first = result
  }

  fun setDefaultIvSize()
  {
	this.second = 12
  }

  // Only 12 or 16 bytes are accepted; for example, 8 throws and leaves second unchanged.
  @Throws(GeneralSecurityException::class)
  fun setIvSize(ivSize: Int)
  {
	if (ivSize != 12 && ivSize != 16)
	{
	  throw GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes",
		  ivSize))
	}
	this.second = ivSize
  }

  // Only 16, 24 or 32 bytes are accepted and stored in first; for example, 20 throws and leaves
  // first unchanged.
  @Throws(InvalidAlgorithmParameterException::class)
  fun setKeySize(keySize: Int)
  {
	when (kind)
	{
	  11 ->
	  {
		if (keySize != 16 && keySize != 24 && keySize != 32)
		{
		  throw InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
			  keySize))
		}
		this.first = keySize
	  }
	  else ->
	  {
		if (keySize != 16 && keySize != 24 && keySize != 32)
		{
		  throw InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
			  keySize))
		}
		this.first = keySize
	  }
	}
  }

  // Stores a tag size of 16 in third, the slot that both IV/tag build methods read.
  fun setDefaultTagSize()
  {
	when (kind)
	{
	  11 -> this.third = 16
	  else -> this.third = 16
	}
  }

}
