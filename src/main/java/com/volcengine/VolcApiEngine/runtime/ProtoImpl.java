package com.volcengine.VolcApiEngine.runtime;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ProtoImpl - Serialization and Deserialization Implementation
 * <p>
 * This class implements serialization and deserialization between Android native
 * layer and JavaScript layer, containing:
 * 1. Parameter encoding and decoding
 * 2. Instance and variable management
 * 3. Enum handling
 * 4. JSON parsing and construction
 * <p>
 * Process flow:
 * Native object -> encode to JSON -> pass to JS layer -> decode and use
 * JS call -> parse JSON parameters -> decode to Native object -> execute method -> return result
 */
public class ProtoImpl {
    private static final VolcLogger logger = VolcLogger.getInstance();

    /**
     * Static and shared by every ProtoImpl in the process, while lock belongs to one instance, so
     * the set is a concurrent one; dispose() on any instance clears it for all.
     */
    private static final Set<String> destroyedInstanceIds = ConcurrentHashMap.newKeySet();
    private final Object lock = new Object();

    public NativeVariableManager variableManager = new NativeVariableManager();
    public HashMap<String, Object> idMapInstance = new HashMap<>();
    /**
     * Keyed by the object's identity, so two equal but distinct objects get two ids, and an object
     * whose hash changes is still found. Must stay the inverse of idMapInstance; both change
     * together under lock.
     */
    public IdentityHashMap<Object, String> instanceMapId = new IdentityHashMap<>();
    public SerializeHelper helper = new SerializeHelper();
    private final Map<String, Set<String>> dependencyGraph = new HashMap<>();
    private final Map<String, Spec.InstanceType> instanceTypes = new HashMap<>();

    /**
     * Encode array of parameters
     *
     * @param args     Parameter array
     * @param jsonAble Whether JSON serializable required
     * @return Encoded parameter array
     */
    public Object[] encodeArgs(Object[] args, boolean jsonAble) {
        logger.debug("[ProtoImpl] Encoding args with jsonAble: %b", jsonAble);
        // Null and empty input both give a zero-length array.
        if (args == null || args.length == 0) {
            logger.debug("[ProtoImpl] Args is null or empty");
            return new Object[0];
        }

        ArrayList<Object> r = new ArrayList<>();
        for (Object arg : args) {
            r.add(encodeArg(arg, jsonAble));
        }
        logger.debug("[ProtoImpl] Successfully encoded args: %s", r);
        return r.toArray();
    }

    /**
     * Encode single parameter (defaults to non-serializable)
     *
     * @param arg Parameter object
     * @return Encoded parameter
     */
    public Object encodeArg(Object arg) {
        return encodeArg(arg, false);
    }

    /**
     * Encode single parameter, specify serialization support
     *
     * @param arg      Parameter object
     * @param jsonAble Whether must be JSON serializable
     * @return Encoded parameter
     */
    public Object encodeArg(Object arg, boolean jsonAble) {
        return encodeArg(arg, jsonAble, null);
    }

    /**
     * Encode single parameter (full version)
     *
     * @param arg            Parameter object
     * @param jsonAble       Whether must be JSON serializable
     * @param fatherObjectId Owner ID
     * @return Encoded parameter
     */
    public Object encodeArg(Object arg, boolean jsonAble, String fatherObjectId) {
        logger.debug("[ProtoImpl] Encoding arg: %s with jsonAble: %b", arg, jsonAble);

        if (arg == null) {
            logger.debug("[ProtoImpl] Arg is null");
            return null;
        }

        // When no owner is passed and arg is itself registered, arg becomes the owner of
        // everything nested in it.
        if (fatherObjectId == null) {
            synchronized (lock) {
                fatherObjectId = instanceMapId.get(arg);
            }
        }

        Class<?> clazz = arg.getClass();

        // Basic types
        if (clazz.equals(String.class) ||
                clazz.equals(Integer.class) ||
                clazz.equals(Float.class) ||
                clazz.equals(Double.class) ||
                clazz.equals(Boolean.class)) {
            // Only these five wrappers pass through unchanged; Short, Byte and Character fall
            // through to the instance branches.
            logger.debug("[ProtoImpl] Arg is primitive type");
            return arg;
        }
        // Long
        else if (clazz.equals(Long.class)) {
            // Sent as a string because JavaScript numbers lose precision above 2^53;
            // 9007199254740993 would arrive as ...992.
            return arg.toString();
        }
        // Enum type
        else if (clazz.isEnum()) {
            // Only the ordinal is sent, so reordering the constants changes which one JS refers
            // to.
            return ((Enum<?>) arg).ordinal();
        }
        // Binary data
        else if (ByteBuffer.class.isAssignableFrom(clazz)) {
            return Spec.ArgBuffer.fromBuffer((ByteBuffer) arg);
        }
        // Binary data given as a byte array, in the same form as the base64 arguments decode to
        else if (clazz.equals(byte[].class)) {
            return Spec.ArgBuffer.fromBuffer(ByteBuffer.wrap((byte[]) arg));
        }
        // Array type
        else if (clazz.isArray()) {
            // Read through java.lang.reflect.Array, so primitive arrays such as int[] work too.
            ArrayList<Object> array = new ArrayList<>();
            for (int i = 0; i < Array.getLength(arg); i++) {
                array.add(encodeArg(Array.get(arg, i), jsonAble, fatherObjectId));
            }
            return array.toArray();
        }
        // List type
        else if (List.class.isAssignableFrom(clazz)) {
            List<Object> list = (List<Object>) arg;
            List<Object> array = new ArrayList<>();
            for (Object item : list) {
                array.add(encodeArg(item, jsonAble, fatherObjectId));
            }
            return array;
        }
        // Set type
        else if (Collection.class.isAssignableFrom(clazz)) {
            // Any other Collection becomes a HashSet, so order is lost and items that encode equal
            // collapse into one.
            Collection<Object> list = (Collection<Object>) arg;
            Collection<Object> array = new HashSet<>();
            for (Object item : list) {
                array.add(encodeArg(item, jsonAble, fatherObjectId));
            }
            return array;
        }
        // Map type
        else if (Map.class.isAssignableFrom(clazz)) {
            Map<Object, Object> map = (Map<Object, Object>) arg;
            Map<Object, Object> result = new HashMap<>();
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                // Only values are encoded; keys are kept as they are.
                result.put(entry.getKey(), encodeArg(entry.getValue(), jsonAble, fatherObjectId));
            }
            return result;
        }
        // ENUM-like class
        else if (helper.isEnumLikeClass(clazz)) {
            return encodeEnumLikeClass(clazz);
        }
        // JSON serializable
        else if (jsonAble && isJsonAble(arg)) {
            try {
                logger.debug("[ProtoImpl] Converting object to JSON");
                JSONObject ret = JsonHelper.toJSONObject(arg);

                // 确定实例类型
                Spec.InstanceType instanceType = Spec.InstanceType.AUTOMATIC;
                if (arg instanceof Map) {
                    Object typeObj = ((Map<?, ?>) arg).get("instanceType");
                    if (typeObj != null && "manual".equals(typeObj.toString().toLowerCase())) {
                        instanceType = Spec.InstanceType.MANUAL;
                    }
                }
                
                Spec.ArgInstance instance = this.encodeInstance(arg, instanceType);
                // The owner edge lets destroying the owner cascade to this instance in
                // cleanupDependencyChain.
                if (fatherObjectId != null) {
                    logger.debug("[ProtoImpl] Adding dependency from %s to %s", fatherObjectId, instance._instanceId);
                    addDependency(fatherObjectId, instance._instanceId);
                }
                ret.put("_instanceId", instance._instanceId);
                ret.put("_type", instance._type);
                return ret;
            } catch (Exception e) {
                logger.error("[ProtoImpl] Exception converting %s to JSON: %s", arg.getClass(), e.getMessage());
            }
        }

        // Non-serializable object
        Spec.ArgInstance r = this.encodeInstance(arg, Spec.InstanceType.MANUAL);
        if (fatherObjectId != null) {
            logger.debug("[ProtoImpl] Adding dependency from %s to %s", fatherObjectId, r._instanceId);
            addDependency(fatherObjectId, r._instanceId);
        }
        return r;
    }

    /**
     * Encode ENUM-like class
     *
     * @param clazz ENUM-like class
     * @return Class name string
     */
    public Object encodeEnumLikeClass(Class<?> clazz) {
        return clazz.getName();
    }

    /**
     * Check if object is JSON serializable
     *
     * @param object Object to check
     * @return Whether serializable
     */
    public boolean isJsonAble(Object object) {
        // Listed classes count as serializable even when they are already registered.
        if (Util.JsonAbleClass.contains(object.getClass())) {
            return true;
        }

        // Registered objects are sent by reference, not copied again.
        synchronized (lock) {
            if (instanceMapId.get(object) != null) {
                return false;
            }
        }

        // Matches the class string in any case, e.g. "class android.widget.TextView", and also any
        // name that merely contains "view".
        String c = object.getClass().toString();
        c = c.toLowerCase();
        return !c.contains("view");
    }

    /**
     * Encode instance object
     *
     * @param instance Instance object
     * @return Instance reference
     */
    public Spec.ArgInstance encodeInstance(Object instance) {
        return encodeInstance(instance, Util.uuid(), Spec.InstanceType.MANUAL);
    }

    public Spec.ArgInstance encodeInstance(Object instance, Spec.InstanceType instanceType) {
        return encodeInstance(instance, Util.uuid(), instanceType);
    }

    /**
     * Encode instance object (thread-safe version)
     *
     * @param id       Instance ID
     * @param instance Instance object
     * @return Instance reference
     */
    public Spec.ArgInstance encodeInstance(Object instance, String id, Spec.InstanceType instanceType) {
        // Lookup and insert run under one lock, so concurrent calls cannot give one object two
        // ids. The id argument is ignored if the object is already registered.
        synchronized (lock) {
            String instanceId = this.instanceMapId.get(instance);
            if (instanceId != null) {
                logger.debug("[ProtoImpl] Found existing instance ID: %s", instanceId);
                return Spec.ArgInstance.fromId(instanceId);
            }

            logger.debug("[ProtoImpl] Generated new instance ID: %s, type: %s", id, instanceType);
            this.idMapInstance.put(id, instance);
            this.instanceMapId.put(instance, id);
            this.instanceTypes.put(id, instanceType);
            Spec.ArgInstance returnValue = new Spec.ArgInstance(id);
            logger.debug("[ProtoImpl] Successfully registered instance: %s", id);
            return returnValue;
        }
    }

    /**
     * Decode array of parameters
     *
     * @param args Encoded parameter array
     * @return Decoded parameter list
     */
    public ArrayList<Object> decodeArgs(Object[] args) {
        return decodeArgs(args, new Class<?>[0]);
    }

    public ArrayList<Object> decodeArgs(Object[] args, Class<?>[] expectedTypes) {
        // Null gives an empty list; positions past expectedTypes use Object, which skips
        // adaptation.
        if (args == null) return new ArrayList<>();

        ArrayList<Object> r = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            Class<?> expectedType = i < expectedTypes.length ? expectedTypes[i] : Object.class;
            r.add(decodeArg(args[i], expectedType));
        }

        return r;
    }

    private Object decodeArg(Object value, Class<?> expectedType) {
        Object decoded = basicDecode(value);
        return adaptType(decoded, expectedType);
    }

    private Object basicDecode(Object value) {
        if (value == null) return null;

        // 基础类型直接返回
        if (value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }

        // 处理 JSON 对象
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // JSON without _type stays a JSONObject.
            return json.containsKey("_type") ? handleSpecialTypes(json) : json;
        }

        // 处理数组
        if (value instanceof JSONArray) {
            // Elements are not run through basicDecode, so nested special types inside an array
            // are not resolved.
            return new ArrayList<>((JSONArray) value);
        }

        return value;
    }

    private Object handleSpecialTypes(JSONObject json) {
        String type = json.getString("_type");
        if ("instance".equals(type)) {
            String instanceId = json.getString("_instanceId");
            String viewClass = json.getString("_serviceName");

            // With a _serviceName, the destroyed check runs only after the lookups fail; without
            // one, a destroyed id throws first.
            Object instance = (viewClass != null)
                    ? decodeInstance(instanceId, viewClass)
                    : decodeInstance(instanceId);
            // An unresolved id yields the raw JSON, not null.
            return instance != null ? instance : json;
        }
        if ("variable".equals(type)) return decodeVariable(json.getString("_varName"));
        if ("enum".equals(type)) return decodeEnum(json.getString("_enumName"),
                json.getInteger("_value"), json.getString("_name"));
        if ("base64".equals(type)) return decodeBase64(json);
        if ("asset".equals(type)) return decodeAsset(json);

        return json;
    }

    private Object adaptType(Object value, Class<?> expectedType) {
        // 空值或目标类型是 Object 时不处理
        if (value == null || expectedType == Object.class) return value;

        // 处理数组类型
        if (expectedType.isArray() && value instanceof Collection) {
            // The elements are adapted one by one to the component type.
            return convertToTypedArray((Collection<?>) value, expectedType);
        }

        // 处理集合类型
        if (Collection.class.isAssignableFrom(expectedType)) {
            // Collection targets are returned as decoded; their elements are not adapted.
            return value;
        }

        // 处理数字类型转换
        if (value instanceof Number) {
            return convertNumber((Number) value, expectedType);
        }

        return value;
    }

    private Object convertNumber(Number num, Class<?> targetType) {
        // Narrowing truncates and wraps: 3.9 gives 3, and the Long 4294967297 gives 1 as an int.
        if (targetType == Integer.class || targetType == int.class) return num.intValue();
        if (targetType == Long.class || targetType == long.class) return num.longValue();
        if (targetType == Double.class || targetType == double.class) return num.doubleValue();
        if (targetType == Float.class || targetType == float.class) return num.floatValue();
        // Other targets such as short or BigDecimal get the number unchanged.
        return num;
    }

    private Object convertToTypedArray(Collection<?> collection, Class<?> arrayType) {
        Class<?> componentType = arrayType.getComponentType();
        Object array = Array.newInstance(componentType, collection.size());
        int i = 0;

        for (Object element : collection) {
            // 确保元素类型正确
            Object castedElement = adaptType(element, componentType);
            try {
                // Putting null into a primitive array such as int[], or a value of the wrong type,
                // throws IllegalArgumentException; it is logged and rethrown.
                Array.set(array, i++, castedElement);
            } catch (IllegalArgumentException e) {
                logger.error("[ProtoImpl] Type mismatch at index %d: %s cannot be cast to %s",
                        i - 1, castedElement != null ? castedElement.getClass() : "null", componentType);
                throw e;
            }
        }
        return array;
    }

    /**
     * Unlike decodeArgs, this does no type adaptation.
     */
    public Object decodeArg(Object arg) {
        return basicDecode(arg);
    }

    private byte[] decodeBase64(JSONObject object) {
        String value = object.getString("_value");
        // A missing _value gives null, not an empty array.
        if (value == null) return null;

        return Base64.decode(value, Base64.DEFAULT);
    }

    /**
     * Decode instance reference
     *
     * @param instanceId Encoded instance ID
     * @return Native instance object
     */
    public Object decodeInstance(String instanceId) {
        synchronized (lock) {
            // A destroyed id throws instead of returning null, so callers such as destroyInstance
            // see this exception too.
            if (isInstanceDestroyed(instanceId)) {
                logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", instanceId);
                throw new IllegalStateException("Instance with ID " + instanceId + " has been destroyed.");
            }
            return idMapInstance.get(instanceId);
        }
    }

    /**
     * Decode instance reference
     *
     * @param instanceId  Encoded instance ID
     * @param serviceName Service name; names starting with "$View" are also looked up as views
     * @return Native instance object
     */
    public Object decodeInstance(String instanceId, String serviceName) {
        synchronized (lock) {
            Object object = idMapInstance.get(instanceId);
            if (object == null && serviceName != null && serviceName.startsWith("$View")) {
                // Views are looked up only when the id is not in idMapInstance.
                object = VolcViewManager.getViewById(instanceId);
            }
            if (object == null && isInstanceDestroyed(instanceId)) {
                logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", instanceId);
                throw new IllegalStateException("Instance with ID " + instanceId + " has been destroyed.");
            }
            return object;
        }
    }

    /**
     * Decode for NativeVariable
     *
     * @param varName Encoded NativeVariable name
     * @return Registered instance of corresponding name
     */
    public Object decodeVariable(String varName) {
        return variableManager.getVar(varName, null);
    }

    /**
     * Decode enum type
     *
     * @param enumName Enum class name
     * @param value    Enum integer value
     * @param name     Enum constant name
     * @return Enum
     */
    public Enum<?> decodeEnum(String enumName, Integer value, String name) {
        try {
            Class<?> clazz = Class.forName(enumName);
            if (clazz.isEnum()) {
                return decodeEnum((Class<? extends Enum>) clazz, value, name);
            }
            throw new RuntimeException("class " + enumName + " is not enum.");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Enum<?> decodeEnum(Class<? extends Enum> clazz, Integer value, String name) {
        try {
            // The name wins. Otherwise each constant is tried in order, first against its public
            // field "value", then against its ordinal. With A(value=5) and B(value=0), the value 0
            // returns A through A's ordinal.
            if (name != null) {
                try {
                    return Enum.valueOf(clazz, name);
                } catch (Exception e) {
                    //ignore
                }
            }
            if (value != null) {
                Enum[] enums = (Enum[]) clazz.getMethod("values").invoke(null);
                for (Enum e : enums) {
                    try {
                        Object f = e.getClass().getField("value").get(e);
                        // An Integer only equals an Integer, so a long or Long field "value" never
                        // matches here.
                        if (f != null && f.equals(value)) {
                            return e;
                        }
                    } catch (Exception e2) {
                        //ignore
                    }
                    if (e.ordinal() == value) {
                        return e;
                    }
                }
            }

            throw new RuntimeException("invalid enum value: " + value + " or " + name);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decode ENUM-like class
     *
     * @param clazz ENUM-like class name
     * @param name  Static field name
     * @return Static field value
     */
    public Object decodeEnumLikeClass(Class<?> clazz, String name) {
        // A null name gives null, not an exception.
        if (name == null) return null;

        try {
            Field f = clazz.getDeclaredField(name);
            // The field must be static; a private field fails in get and is wrapped with "Cannot
            // access".
            if (!Modifier.isStatic(f.getModifiers())) {
                throw new RuntimeException("class " + clazz.getName() + " Field " + name + " is not static.");
            }
            return f.get(null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Field " + name + " not found in " + clazz.getName(), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access field " + name + " in " + clazz.getName(), e);
        }
    }

    /**
     * This only drops references; cleanupEventReceiver is not run for the instances still held,
     * and variableManager is left untouched.
     */
    public void dispose() {
        logger.debug("[ProtoImpl] Clearing all maps");
        synchronized (lock) {
            dependencyGraph.clear();
            instanceTypes.clear();
            idMapInstance.clear();
            instanceMapId.clear();
            destroyedInstanceIds.clear();
        }
        logger.debug("[ProtoImpl] Successfully cleared all data");
    }

    /**
     * Recursively clean up dependencies according to the specified rules.
     *
     * @param instanceId The ID of the instance to start cleanup from.
     * @param visited    A set of visited instance IDs to prevent infinite loops.
     */
    private void cleanupDependencyChain(String instanceId, Set<String> visited) {
        logger.debug("[ProtoImpl] Starting cleanup dependency chain for instance: %s", instanceId);

        // visited stops cycles, e.g. A -> B -> A, and self edges.
        if (visited.contains(instanceId)) {
            logger.debug("[ProtoImpl] Instance %s has already visited, skipping", instanceId);
            return;
        }
        visited.add(instanceId);
        logger.debug("[ProtoImpl] added instance %s to visited set", instanceId);

        Set<String> dependencies = dependencyGraph.get(instanceId);
        if (dependencies != null) {
            logger.debug("[ProtoImpl] Found dependencies for instance: %s", instanceId);
            Spec.InstanceType currentType = instanceTypes.get(instanceId);
            logger.debug("[ProtoImpl] Instance type: %s", currentType);

            for (String dependencyId : dependencies) {
                Spec.InstanceType dependencyType = instanceTypes.get(dependencyId);
                // Dependencies with no recorded type, whether already destroyed or added only
                // through addDependency, are skipped along with their own chains.
                if (dependencyType != null) {
                    logger.debug("[ProtoImpl] processing dependency %s of type %s", dependencyId, dependencyType);
                    // AUTOMATIC owners destroy AUTOMATIC dependencies and spare MANUAL ones, whose
                    // chains are not walked. Any other owner type, including null, walks its
                    // chains without destroying.
                    if (currentType == Spec.InstanceType.AUTOMATIC) {
                        if (dependencyType == Spec.InstanceType.AUTOMATIC) {
                            logger.debug("[ProtoImpl] Both source and dependency are AUTOMATIC, cleaning up dependency %s", dependencyId);
                            // The recursion runs before the destroy so this dependency's type is
                            // still in instanceTypes while its own chain is walked.
                            cleanupDependencyChain(dependencyId, visited);
                            // Cascaded ids are not added to destroyedInstanceIds, so decoding them
                            // later returns null instead of throwing.
                            destroyInstanceInternal(dependencyId);
                        } else {
                            logger.debug("[ProtoImpl] Dependency %s is MANUAL, skipping destruction", dependencyId);
                        }
                    } else { // source is not AUTOMATIC
                        logger.debug("[ProtoImpl] Source is MANUAL, only cleaning dependency chain for %s", dependencyId);
                        cleanupDependencyChain(dependencyId, visited);
                    }
                } else {
                    logger.debug("[ProtoImpl] Instance type not found for dependency: %s", dependencyId);
                }
            }
        } else {
            logger.debug("[ProtoImpl] No dependencies found for instance: %s", instanceId);
        }

        logger.debug("[ProtoImpl] Finished cleanup dependency chain for instance: %s", instanceId);

        // Only this owner's outgoing edges are removed; edges that point to it from other owners
        // remain.
        dependencyGraph.remove(instanceId);
    }

    /**
     * Cleans up event emitters if the instance is an EventReceiver.
     *
     * @param instance The instance to clean up.
     */
    private void cleanupEventReceiver(Object instance) {
        if (instance instanceof BeanFactory.EventReceiver) {
            try {
                // getField finds only public fields; a non-public "ee" raises
                // NoSuchFieldException, which is logged.
                Field eeField = instance.getClass().getField("ee");
                if (eeField != null) {
                    BeanFactory.EventEmitter eventEmitter =
                            (BeanFactory.EventEmitter) eeField.get(instance);
                    if (eventEmitter != null) {
                        // Clean up the event emitter if it's EventEmitterImpl
                        if (eventEmitter instanceof EventEmitterImpl) {
                            ((EventEmitterImpl) eventEmitter).cleanup();
                        }

                        // A final "ee" field makes this throw IllegalAccessException, which is
                        // logged.
                        eeField.set(instance, null);
                    }
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                logger.warn("[ProtoImpl] Failed to clean up event emitter: %s", e.getMessage());
            }
        }
    }

    /**
     * Internal helper to destroy a single instance without considering dependencies.
     *
     * @param instanceId The ID of the instance to destroy.
     */
    private void destroyInstanceInternal(String instanceId) {
        Object instance = idMapInstance.get(instanceId);
        // Already removed ids are a no-op, so a dependency reached twice is handled once.
        if (instance == null) {
            return;
        }

        // Runs while the instance is still mapped, before the references are dropped.
        cleanupEventReceiver(instance);

        idMapInstance.remove(instanceId);
        instanceMapId.remove(instance);
        instanceTypes.remove(instanceId);
    }

    /**
     * Performs selective destruction based on the provided rules and adds the destroyed ID to a blacklist.
     *
     * @param instanceId The ID of the instance to destroy.
     */
    public void destroyInstance(String instanceId) {
        logger.debug("[ProtoImpl] Destroying instance: %s", instanceId);

        if (instanceId == null) {
            logger.warn("[ProtoImpl] Attempted to destroy null instanceId");
            return;
        }

        synchronized (lock) {
            // An id that is already destroyed is not found either.
            if (idMapInstance.get(instanceId) == null) {
                logger.warn("[ProtoImpl] Instance not found for id: %s", instanceId);
                return;
            }

            // The chain is cleaned before the root is removed, so the root's type is still
            // readable during the walk.
            cleanupDependencyChain(instanceId, new HashSet<>());
            destroyInstanceInternal(instanceId);
            // Only the root id is blacklisted.
            destroyedInstanceIds.add(instanceId);
        }
        logger.debug("[ProtoImpl] Successfully destroyed instance: %s", instanceId);
    }


    /**
     * Adds a dependency relationship between two instances.
     *
     * @param ownerId      The ID of the owner instance.
     * @param dependencyId The ID of the dependent instance.
     */
    public void addDependency(String ownerId, String dependencyId) {
        synchronized (lock) {
            // Neither id is checked for registration, and repeat edges collapse in the set.
            dependencyGraph.computeIfAbsent(ownerId, k -> new HashSet<>()).add(dependencyId);
            logger.debug("[ProtoImpl] Added dependency: %s -> %s", ownerId, dependencyId);
        }
    }

    /**
     * Checks if an instance ID has been destroyed.
     *
     * @param instanceId The ID to check.
     * @return True if the instance is in the destroyed blacklist, false otherwise.
     */
    public static boolean isInstanceDestroyed(String instanceId) {
        // Covers ids destroyed through any ProtoImpl, since the set is static.
        return destroyedInstanceIds.contains(instanceId);
    }

    public Object decodeAsset(JSONObject json) {
        // Always null, so "asset" arguments decode to null.
        return null;
    }
}
