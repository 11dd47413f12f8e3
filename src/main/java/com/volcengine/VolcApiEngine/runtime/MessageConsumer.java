/*
 * Runs bridged calls against Java classes by reflection. Each call names a call type, a service
 * class, members, an instance id and encoded arguments, and the call can be a static method call,
 * a variable or static-field read, construction, an instance method call, a field get or set, an
 * event result, or an instance destroy. The async entry point gathers deferred work in an
 * AsyncExecutionContext, and the sync entry point passes a null context and blocks instead. Calls
 * for "$View" services or flagged runOnMainThread are moved to the main looper. Arguments are
 * decoded by proto, matched to a method or constructor, normalized to its parameter types, and
 * Bitmap parameters are loaded before invocation; any branch that queues work returns null and
 * delivers its result through the task's handler.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;
import com.volcengine.VolcApiEngine.events.ProxyInvocationHandlerImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives bridged API calls and runs them by reflection, sharing the proto codec and beanFactory
 * with the sending side.
 */
public class MessageConsumer extends MessageSender {
   private static final VolcLogger logger = VolcLogger.getInstance();
   /**
    * Created once at class load on the main looper and shared by every consumer, both to post
    * main-thread calls and to compare threads.
    */
   private static final Handler mainHandler = new Handler(Looper.getMainLooper());

   public MessageConsumer( IEventReceiver receiver) {
      super(receiver);
   }

   /**
    * Async entry point: resultHandler turns an error or value into Spec.Return.fail or success for
    * the callback. A synchronous throw from callApiImpl skips context.execute and reaches
    * resultHandler directly, while queued tasks report through the context, so callApiImpl's null
    * return then stands for a pending result.
    */
   public void handleApiCall(Spec.CallParams callParams, VolcApiEngine.CallApiCallback callback) {
      logger.debug("[MessageConsumer] Handling API call: %s", callParams.callType);
      
      AsyncHelper.CallApiResultHandler resultHandler = new AsyncHelper.CallApiResultHandler() {
         public void onResult(Exception error, Object value) {
            if (error != null) {
               logger.error("[MessageConsumer] API call failed: %s - %s", callParams, error.getMessage());
               error.printStackTrace();
               callback.onReturn(Spec.Return.fail(error));
            } else {
               logger.debug("[MessageConsumer] API call succeeded with value: %s", value);
               callback.onReturn(Spec.Return.success(value));
            }
         }
      };
      AsyncHelper.AsyncExecutionContext context = new AsyncHelper.AsyncExecutionContext(resultHandler);
      try {
         logger.debug("[MessageConsumer] Executing API call: %s", callParams);
         Object result = this.callApiImpl(callParams, context);
         context.execute(result);
      } catch (Exception e) {
         logger.error("[MessageConsumer] Failed to execute API call: %s - %s", callParams, e.getMessage());
         resultHandler.onResult(e, null);
      }
   }

   /**
    * Sync entry point: the null context makes every deferring branch take its blocking or direct
    * route instead (latch on the main thread hop, latch on bitmap loads, static-field fallback in
    * varGetImpl); any exception becomes a fail Return serialized to JSON.
    */
   public String handleApiCall(Spec.CallParams callParams) {
      try {
         logger.debug("[MessageConsumer] Handling sync API call: %s", callParams);
         Object returnValue = callApiImpl(callParams,  null);
         return JsonHelper.getJsonString(Spec.Return.success(returnValue));
      } catch (Exception e) {
         logger.error("[MessageConsumer] Sync API call failed: %s - %s", callParams, e.getMessage());
         e.printStackTrace();
         return JsonHelper.getJsonString(Spec.Return.fail(e));
      }
   }

   private Object callApiImpl(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext context) throws NoSuchFieldException, InvocationTargetException, IllegalAccessException, InstantiationException {
      // Handle main thread execution if needed
      if (callParams.serviceName.startsWith("$View") || Boolean.TRUE.equals(callParams.runOnMainThread)) {
         // On the main thread already, the hop is skipped and the call runs directly at the end of
         // this method.
         if (!MessageConsumer.isMainThread()) {
            if (context != null) {
               // Async route: the work is queued as a context task that posts to the main looper;
               // checked exceptions are wrapped and passed to handler.next, which ends the call as
               // a failure.
               context.addAsyncTask(handler -> mainHandler.post(() -> {
                  try {
                     Object result = this.executeApiCall(callParams, context);
                     handler.next(result);
                  } catch (Exception e) {
                     handler.next(new RuntimeException(e));
                  }
               }));
               return null; // Result will be handled by context
            } else {
               // One-element arrays carry the result and error out of the lambda, since captured
               // locals must be effectively final; the latch blocks the calling thread until the
               // main looper has run the posted block.
               Object[] result = new Object[1];
               Exception[] error = new Exception[1];
               CountDownLatch latch = new CountDownLatch(1);
               mainHandler.post(() -> {
                  try {
                     result[0] = this.executeApiCall(callParams, context);
                  } catch (Exception e) {
                     error[0] = e;
                  } finally {
                     latch.countDown();
                  }
               });
               
               try {
                  latch.await();
               } catch (InterruptedException e) {
                  throw new RuntimeException("Main thread execution interrupted", e);
               }
               
               if (error[0] != null) {
                  // executeApiCall throws checked exceptions, so the main-thread failure is
                  // rethrown wrapped in a RuntimeException.
                  throw new RuntimeException(error[0]);
               }
               return result[0];
            }
         }
      }

      return executeApiCall(callParams, context);
   }

   /**
    * Unpacks the call parameters and dispatches on callType to one implementation method; the
    * context is forwarded only to the kinds that can defer work.
    */
   private Object executeApiCall(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext context) throws NoSuchFieldException, InvocationTargetException, IllegalAccessException, InstantiationException {
      String callType = callParams.callType;
      String serviceName = callParams.serviceName;
      String memberName = callParams.memberName;
      String methodName = callParams.methodName;
      String instanceId = callParams._instanceId;
      String traceId = callParams._traceId;
      Object[] args = callParams.args;
      // A missing instance type defaults to AUTOMATIC, which is passed on only to new_instance.
      Spec.InstanceType instanceType = callParams._instanceType != null ? callParams._instanceType : Spec.InstanceType.AUTOMATIC;
      
      logger.debug("[MessageConsumer] Processing API call - Type: %s, Service: %s, Method: %s",
                  callType, serviceName, methodName);
      if (serviceName == null) {
         logger.error("[MessageConsumer] Service name is null");
         throw new RuntimeException("Invalid service name");
      }

      Object returnValue = null;
      // A string switch on a null callType throws NullPointerException; an unknown type only logs
      // a warning and returns null, which the async path reports as a success with a null value.
      switch (callType) {
         case "plain_api_call":
            logger.debug("[MessageConsumer] Handling PLAIN_API_CALL: %s.%s", serviceName, methodName);
            returnValue = plainApiCallImpl(serviceName, methodName, args, context);
            break;
         case "var_get":
            logger.debug("[MessageConsumer] Handling VAR_GETTER: %s.%s", serviceName, memberName);
            returnValue = varGetImpl(serviceName, memberName, args, context);
            break;
         case "instance_method_invoke":
            logger.debug("[MessageConsumer] Handling INSTANCE_METHOD_CALL: %s.%s", serviceName, methodName);
            returnValue = instanceMethodCallImpl(serviceName, instanceId, methodName, args, context);
            break;
         case "instance_member_set":
            returnValue = instanceMemberSetImpl(serviceName, instanceId, memberName, args);
            break;
         case "instance_member_get":
            returnValue = instanceMemberGetImpl(serviceName, instanceId, memberName);
            break;
         case "instance_event_add":
            returnValue = instanceEventAddImpl(serviceName, instanceId, methodName);
            break;
         case "instance_event_remove":
            returnValue = instanceEventRemoveImpl(serviceName, instanceId, methodName);
            break;
         case "instance_event_result":
            // Only the first argument is forwarded as the event's return value, so this call type
            // needs at least one argument.
            returnValue = instanceEventResultImpl(serviceName, instanceId, traceId, args[0]);
            break;
         case "destroy_instance":
            returnValue = destroyInstanceImpl(instanceId);
            break;
         case "new_instance":
            logger.debug("[MessageConsumer] Handling NEW_INSTANCE: %s (id: %s)", serviceName, instanceId);
            returnValue = newInstanceCallImpl( serviceName, instanceId, args, instanceType, context);
            break;
         default:
            logger.warn("[MessageConsumer] Unknown call type: %s", callType);
            break;
      }

      return returnValue;
   }

   /**
    * Resolves a variable in three tiers: the variable manager's synchronous lookup, then its
    * callback lookup when a context exists, then a public static field of the service class. With
    * a context the static-field tier is never reached, and a null field value yields null.
    */
   private Object varGetImpl(String serviceName, String memberName, Object[] args, AsyncHelper.AsyncExecutionContext context) {
      Object[] decodedArgs = proto.decodeArgs(args).toArray();
      
      // Try to get the variable synchronously first
      Object cachedValue = proto.variableManager.getVar(memberName, decodedArgs);
      // A null from the synchronous lookup is treated as "not available yet", not as a real null
      // value.
      if (cachedValue != null) {
         return proto.encodeArg(cachedValue);
      }
      
      // Otherwise resolve it asynchronously
      if (context != null) {
         context.addAsyncTask(handler -> {
            proto.variableManager.getVar(memberName, decodedArgs, (error, result) -> {
               if (error != null) {
                  handler.next(error);
               } else {
                  handler.next(proto.encodeArg(result));
               }
            });
         });
         return null; // Result will be handled by context
      }
      
      // Try to read as static field
      try {
         // getField finds public fields only, inherited ones included; any failure here, a missing
         // field too, is reported as an invalid class name.
         Class<?> c = Class.forName(serviceName);
         Object staticField = c.getField(memberName).get(null);
         if (staticField != null) {
            return proto.encodeArg(staticField);
         }
      } catch (Exception e) {
         throw new RuntimeException("invalid class name:" + serviceName);
      }

      return null;
   }

   /**
    * Invokes a method found on the service class with the class object as the receiver, which
    * Method.invoke ignores for static methods.
    */
   private Object plainApiCallImpl(String serviceName, String methodName, Object[] args, AsyncHelper.AsyncExecutionContext context) throws InvocationTargetException, IllegalAccessException {
      Class<?> clazz;
      try {
         clazz = Class.forName(serviceName);
      } catch (Exception e) {
         throw new RuntimeException("invalid class name:" + serviceName);
      }

      Method method = this.findMethod(clazz, methodName, args);
      Object[] normalizedArgs = this.normalizeArguments(method, args, context);
      if (context != null && context.hasPendingTask()) {
         // Call after pending tasks, such as a bitmap load, have filled in the arguments
         context.addAsyncTask(handler -> handler.next(proto.encodeArg(this.invokeFn(clazz, method, normalizedArgs))));
         return null; // Result will be handled by context
      }
      Object returnValue = this.invokeFn(clazz, method, normalizedArgs);
      return proto.encodeArg(returnValue);
   }

   /**
    * Creates an instance in one of three ways: a beanFactory-registered class is built by
    * createClassImpl, an interface gets a dynamic Proxy whose handler is bound to this consumer,
    * the class, the id and the decoded args, and any other class uses a public constructor. Each
    * result is encoded with the given id and instance type.
    */
   private Object newInstanceCallImpl(String serviceName, String instanceId,
                                      Object[] args, Spec.InstanceType instanceType,
                                      AsyncHelper.AsyncExecutionContext context)
           throws InvocationTargetException, IllegalAccessException, InstantiationException {
      Class<?> clazz;
      try {
         clazz = Class.forName(serviceName);
      } catch (Exception e) {
         throw new RuntimeException("invalid class name:" + serviceName);
      }

      Object instance;
      if ( beanFactory.contains(clazz)) {
         Object[] decodedArgs = proto.decodeArgs(args).toArray();
         instance = beanFactory.createClassImpl(clazz, instanceId, decodedArgs);
         // A null from createClassImpl means no implementation was found for the registered class,
         // and the call fails.
         if (instance == null) {
            throw new RuntimeException("invalid abstract class, can't find implement class=" + serviceName);
         }
         return proto.encodeInstance(instance, instanceId, instanceType);
      } else if (clazz.isInterface()) {
         Object[] decodedArgs = proto.decodeArgs(args).toArray();
         instance = Proxy.newProxyInstance(clazz.getClassLoader(), 
                 new Class[]{clazz}, 
                 new ProxyInvocationHandlerImpl(this, clazz, instanceId, decodedArgs));
         return proto.encodeInstance(instance, instanceId, instanceType);
      } else {
         Constructor[] declaredConstructors = clazz.getDeclaredConstructors();
         Constructor constructor = null;

         // Only the parameter count is compared, and the loop does not break, so the last public
         // constructor with a matching count wins. For example, with public (String) and (int)
         // constructors and one argument, whichever getDeclaredConstructors lists last is used.
         for(Constructor con : declaredConstructors) {
            int constructorParameterTypesLength = con.getParameterTypes().length;
            if (Modifier.isPublic(con.getModifiers()) && constructorParameterTypesLength == args.length) {
               constructor = con;
            }
         }

         if (constructor == null) {
            throw new RuntimeException("invalid class, can't find available constructor" + serviceName);
         } else {
            // Throws when fewer decoded args than constructor parameters arrive; Bitmap parameters
            // may queue loads on the context here.
            Object[] normalizedArgs = this.normalizeArguments(constructor, args, context);
            if (context != null && context.hasPendingTask()) {
               // Construct after pending tasks, such as a bitmap load, have filled in the arguments
               Constructor pendingConstructor = constructor;
               // constructor is reassigned in the loop and so cannot be captured;
               // pendingConstructor is the effectively final copy the lambda needs.
               context.addAsyncTask(handler -> {
                  try {
                     handler.next(proto.encodeInstance(pendingConstructor.newInstance(normalizedArgs), instanceId, instanceType));
                  } catch (InstantiationException e) {
                     handler.next(e);
                  }
               });
               return null; // Result will be handled by context
            }
            instance = constructor.newInstance(normalizedArgs);
            return proto.encodeInstance(instance, instanceId, instanceType);
         }
      }
   }

   /**
    * Looks up a live instance by id and service name, records which instances it receives as
    * arguments, then resolves and invokes the method on the instance's runtime class, deferring
    * behind pending bitmap loads when needed.
    */
   private Object instanceMethodCallImpl(String serviceName, String instanceId, String methodName, Object[] args, AsyncHelper.AsyncExecutionContext context) throws InvocationTargetException, IllegalAccessException {
      Object instance = proto.decodeInstance(instanceId, serviceName);
      
      if (instance == null) {
         throw new RuntimeException("can't find instance " + instanceId);
      }
      
      // Track dependencies on instances passed as arguments
      if (args != null) {
         // Raw, still-encoded arguments are scanned: a map with _type "instance" and a non-null
         // _instanceId marks another bridged instance, and each one is recorded as a dependency of
         // the target.
         for (Object argObj : args) {
            if (argObj instanceof java.util.Map) {
               java.util.Map<?, ?> argMap = (java.util.Map<?, ?>) argObj;
               if ("instance".equals(argMap.get("_type"))) {
                  String depInstanceId = (String) argMap.get("_instanceId");
                  if (depInstanceId != null) {
                     logger.debug("[MessageConsumer] Adding dependency from %s to %s", instanceId, depInstanceId);
                     proto.addDependency(instanceId, depInstanceId);
                  }
               }
            }
         }
      }
      
      // Find the correct method
      Method method = this.findMethod(instance.getClass(), methodName, args);
      Object[] normalizedArgs = this.normalizeArguments(method, args, context);
      if (context != null && context.hasPendingTask()) {
         // Add async task to execute the method after pending tasks are resolved
         context.addAsyncTask(handler -> {
            Object result = this.invokeFn(instance, method, normalizedArgs);
            handler.next(proto.encodeArg(result, false, instanceId));
         });
         
         return null; // Result will be handled by context
      } else {
         // No async tasks, execute directly
         Object result = this.invokeFn(instance, method, normalizedArgs);
         return proto.encodeArg(result, false, instanceId);
      }
   }

   /**
    * Sets a field on a live instance. getDeclaredField sees only fields declared on the runtime
    * class itself, not inherited ones, and throws NoSuchFieldException otherwise; setAccessible
    * lets private fields be written.
    */
   private Object instanceMemberSetImpl(String serviceName, String instanceId, String memberName, Object[] args) throws IllegalAccessException, NoSuchFieldException {
      Object instance = proto.decodeInstance(instanceId, serviceName);
      
      if (instance == null) {
         throw new RuntimeException("can't find instance " + instanceId);
      }
      
      Field field = instance.getClass().getDeclaredField(memberName);
      Object normalizedArg = this.normalizeMemberSetValue(field, args);
      field.setAccessible(true);
      field.set(instance, normalizedArg);
      
      // Track dependency if this property references another instance
      if (args != null && args.length > 0) {
         Object arg = args[0];
         if (arg instanceof java.util.Map) {
            java.util.Map<?, ?> argMap = (java.util.Map<?, ?>) arg;
            if ("instance".equals(argMap.get("_type"))) {
               String depInstanceId = (String) argMap.get("_instanceId");
               if (depInstanceId != null) {
                  logger.debug("[MessageConsumer] Adding property dependency from %s to %s", instanceId, depInstanceId);
                  proto.addDependency(instanceId, depInstanceId);
               }
            }
         }
      }
      
      return null;
   }

   /**
    * Reads a field with the same lookup rules as the setter, private fields included, and encodes
    * the value for return.
    */
   private Object instanceMemberGetImpl(String serviceName, String instanceId, String memberName) throws IllegalAccessException, NoSuchFieldException {
      Object instance = proto.decodeInstance(instanceId, serviceName);
      
      if (instance == null) {
         throw new RuntimeException("can't find instance " + instanceId);
      }
      
      Field field = instance.getClass().getDeclaredField(memberName);
      field.setAccessible(true);
      Object value = field.get(instance);
      return proto.encodeArg(value);
   }

   /**
    * The method name is not used; an unknown instance id fails the call, otherwise it succeeds
    * with null.
    */
   private Object instanceEventAddImpl(String serviceName, String instanceId, String methodName) {
      // Only verifies that the instance exists
      Object instance = proto.decodeInstance(instanceId, serviceName);
      
      if (instance == null) {
         throw new RuntimeException("can't find instance " + instanceId);
      }
      
      return null;
   }

   /**
    * The method name is not used here either; only the instance lookup can fail the call.
    */
   private Object instanceEventRemoveImpl(String serviceName, String instanceId, String methodName) {
      // Only verifies that the instance exists
      Object instance = proto.decodeInstance(instanceId, serviceName);
      
      if (instance == null) {
         throw new RuntimeException("can't find instance " + instanceId);
      }
      
      return null;
   }

   /**
    * Delivers a returned event value, keyed by traceId, to the emitter that awaits it; an instance
    * of neither type only gets a warning and the call still succeeds with null.
    */
   private Object instanceEventResultImpl(String serviceName, String instanceId, String traceId, Object retValue) {
      // Handle event result - forward to instance's EventEmitter
      Object instance = proto.decodeInstance(instanceId, serviceName);
      
      if (instance == null) {
         throw new RuntimeException("can't find instance " + instanceId);
      }
      
      // Forward the event result to the instance's EventEmitter if it has one
      if (instance instanceof BeanFactory.EventEmitter) {
         ((BeanFactory.EventEmitter) instance).onResult(traceId, Spec.Return.fromObject(retValue));
      } else if (instance instanceof BeanFactory.EventReceiver) {
         try {
            // getField reads only a public field named "ee", which is cast to the emitter; a
            // missing or inaccessible field fails the call.
            BeanFactory.EventEmitter ee = (BeanFactory.EventEmitter) instance.getClass().getField("ee").get(instance);
            ee.onResult(traceId, Spec.Return.fromObject(retValue));
         } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
         }
      } else {
         // Instance doesn't implement EventEmitter or EventReceiver, warn
         logger.warn("[MessageConsumer] Instance %s is neither EventEmitter nor EventReceiver", instanceId);
      }
      
      return null;
   }

   /**
    * Resolves a method by name, then by parameter count. Declared methods of the class itself, of
    * any visibility, are tried before public methods including inherited ones. A sole name match
    * is cached under class name plus method name and returned on later calls without checking
    * argument counts, while overloaded picks are never cached and are searched again on every
    * call.
    */
   private Method findMethod(Class clazz, String methodName, Object[] args) {
      logger.debug("[MessageConsumer] Finding method: %s in class: %s", methodName, clazz.getName());
      
      // First check cache
      Method cachedMethod = MethodSignature.findClassMethod(clazz.getName(), methodName);
      if (cachedMethod != null) {
         logger.debug("[MessageConsumer] Found cached method: %s", cachedMethod);
         return cachedMethod;
      }

      Method method = null;
      
      // Search through declared methods to find the right overload
      Method[] declaredMethods = clazz.getDeclaredMethods();
      ArrayList<Method> candicateMethods = new ArrayList<Method>();
      
      // First pass: collect methods with matching name
      for (Method m : declaredMethods) {
         if (m.getName().equals(methodName)) {
            candicateMethods.add(m);
         }
      }
      
      if (candicateMethods.size() == 1) {
         // Only one method with this name, use it
         method = candicateMethods.get(0);
         logger.debug("[MessageConsumer] Found single declared method: %s", method);
         MethodSignature.putClassMethod(clazz.getName(), methodName, method);
         return method;
      } else if (candicateMethods.size() > 1) {
         // Multiple overloads - find the best match based on argument count
         for (Method m : candicateMethods) {
            Type[] paramTypes = m.getGenericParameterTypes();
            if (paramTypes.length == args.length) {
               method = m;
               // Do not cache overloaded methods
               return method;
            }
         }
      }

      // Fallback to public methods (includes inherited)
      Method[] publicMethods = clazz.getMethods();
      candicateMethods = new ArrayList<Method>();
      
      // Same two-stage rule over public methods, so a method reachable only through a superclass
      // is found here.
      for (Method m : publicMethods) {
         if (m.getName().equals(methodName)) {
            candicateMethods.add(m);
         }
      }
      
      if (candicateMethods.size() == 1) {
         method = candicateMethods.get(0);
         MethodSignature.putClassMethod(clazz.getName(), methodName, method);
         return method;
      } else if (candicateMethods.size() > 1) {
         // Multiple overloads - find by argument count
         for (Method m : candicateMethods) {
            Type[] paramTypes = m.getGenericParameterTypes();
            if (paramTypes.length == args.length) {
               method = m;
               // Do not cache overloaded methods
               return method;
            }
         }
      }

      logger.error("[MessageConsumer] Could not find method: %s for class: %s", methodName, clazz.getName());
      throw new RuntimeException("Can't find method for class " + clazz.getName() + " and method " + methodName);
   }

   /**
    * Decodes args with the constructor's raw parameter classes as hints, rejects fewer args than
    * parameters and normalizes against the generic types. synchronized serializes normalization on
    * this consumer.
    */
   private synchronized Object[] normalizeArguments(Constructor<?> constructor, Object[] args, AsyncHelper.AsyncExecutionContext context) {
      List<?> decodedArgsList = proto.decodeArgs(args, constructor.getParameterTypes());
      Object[] decodedArgs = decodedArgsList.toArray();
      Type[] parameterTypes = constructor.getGenericParameterTypes();
      
      if (decodedArgs.length < parameterTypes.length) {
         throw new RuntimeException("constructor '" + constructor + "' require " + parameterTypes.length + " args, but only received " + decodedArgs.length);
      } else {
         return this.normalizeArgumentsInput(decodedArgs, parameterTypes, context);
      }
   }

   /**
    * Method counterpart of the constructor variant: same decoding hints, the same too-few-args
    * check, and the same lock on this consumer.
    */
   private synchronized Object[] normalizeArguments(Method method, Object[] args, AsyncHelper.AsyncExecutionContext context) {
      List<?> decodedArgsList = proto.decodeArgs(args, method.getParameterTypes());
      Object[] decodedArgs = decodedArgsList.toArray();
      Type[] parameterTypes = method.getGenericParameterTypes();
      
      if (decodedArgs.length < parameterTypes.length) {
         throw new RuntimeException("method '" + method + "' require " + parameterTypes.length + " args, but only received " + decodedArgs.length);
      } else {
         return this.normalizeArgumentsInput(decodedArgs, parameterTypes, context);
      }
   }

   /**
    * Converts each argument in place for its parameter and returns the same array, so the array
    * later passed to invoke is the one bitmap callbacks write into. Only the first
    * parameterTypes.length slots are processed.
    */
   private Object[] normalizeArgumentsInput(Object[] args, Type[] parameterTypes, AsyncHelper.AsyncExecutionContext context) {
      for (int i = 0; i < parameterTypes.length; ++i) {
         Type parameterType = parameterTypes[i];
         Object arg = args[i];
         Class rawParameterType = Util.getTypeClass(parameterType);
         
         Object normalizedArg = this.normalizeValue(parameterType, arg);
         
         // Bitmap parameters given as an image resource are loaded by a BitmapTask from AssetHelper
         if (rawParameterType != null && rawParameterType.equals(Bitmap.class)) {
            // The normalized value is replaced by the task itself; when no task is returned for an
            // image resource, the argument becomes null.
            AssetHelper.BitmapTask task = AssetHelper.tryResolveReactImageResource(normalizedArg);
            normalizedArg = task;
            if (task != null && context == null) {
               // A synchronous call has no context to wait in, so it waits here for the bitmap
               Object[] loaded = new Object[2];
               // loaded carries the error and the bitmap out of the callback, and the latch holds
               // this thread until the load reports back.
               CountDownLatch latch = new CountDownLatch(1);
               task.setCallback((error, bitmap) -> {
                  loaded[0] = error;
                  loaded[1] = bitmap;
                  latch.countDown();
               });
               task.start();
               try {
                  latch.await();
               } catch (InterruptedException e) {
                  throw new RuntimeException("Bitmap loading interrupted", e);
               }
               if (loaded[0] != null) {
                  throw new RuntimeException((Exception) loaded[0]);
               }
               normalizedArg = loaded[1];
            } else if (task != null) {
               // Async task - need to wait for completion
               // Add async task that stores the loaded bitmap into the arguments
               final int index = i;
               context.addAsyncTask(handler -> {
                  task.setCallback((error, bitmap) -> {
                     args[index] = bitmap;
                     // A failed load ends the call as a failure
                     handler.next(error != null ? error : args);
                  });
               });
               // Start the task
               task.start();
            }
         }
         
         // Update args with normalized value (the async task may replace it later)
         args[i] = normalizedArg;
      }

      return args;
   }

   /**
    * Decodes without type hints and takes the first argument, so a set needs at least one; the
    * field's generic type is used so that element types of List fields are normalized too.
    */
   private Object normalizeMemberSetValue(Field field, Object[] args) {
      List<?> decodedArgsList = proto.decodeArgs(args);
      Object arg = decodedArgsList.get(0);
      
      Type genericType = field.getGenericType();

      return normalizeValue(genericType, arg);
   }

   /**
    * Converts one decoded value toward a target type, returning the value unchanged when no rule
    * applies or a conversion throws. Null values and types Util cannot resolve give null.
    * Primitive numbers are parsed from toString(): an Integer 3 for a float parameter gives 3.0f,
    * while a Double 2.5 for a long parameter makes parseLong throw, which is logged, and 2.5 is
    * returned as is.
    */
   private Object normalizeValue(Type parameterType, Object arg) {
      Class rawParameterType;
      if (arg == null) {
         return null;
      } else if ((rawParameterType = Util.getTypeClass(parameterType)) == null) {
         return null;
      } else {
         logger.debug("[MessageConsumer] Normalizing value of type: %s", rawParameterType.getName());
         
         try {
            if (List.class.isAssignableFrom(rawParameterType) && parameterType instanceof ParameterizedType) {
               logger.debug("[MessageConsumer] Normalizing List type");
               Type actualType = ((ParameterizedType) parameterType).getActualTypeArguments()[0];
               List normalizedList = new ArrayList();
              // Instantiates the declared list class when it has an accessible no-arg constructor;
              // for the List interface that fails and the ArrayList is kept, and each element is
              // normalized against the first type argument.
              try {
                normalizedList = (List) rawParameterType.newInstance();
              } catch (IllegalAccessException ignored) {
              } catch (InstantiationException ignored) {
              }

              // A non-List value throws ClassCastException here, which is caught below, and the
              // value is returned unchanged.
              List<?> list = (List<?>) arg;

              for (int i = 0; i < list.size(); ++i) {
                  normalizedList.add(this.normalizeValue(actualType, list.get(i)));
               }

               return normalizedList;
            } else if (rawParameterType.isEnum()) {
               // Enums are decoded by name from a String or by number from an Integer; other value
               // types fall through to the rules below.
               if (arg instanceof String) {
                  logger.debug("[MessageConsumer] Converting String to Enum: %s", arg);
                  return proto.decodeEnum(rawParameterType.asSubclass(Enum.class), null, (String) arg);
               }

               if (arg instanceof Integer) {
                  logger.debug("[MessageConsumer] Converting Integer to Enum: %s", arg);
                  return proto.decodeEnum(rawParameterType.asSubclass(Enum.class), (Integer) arg, null);
               }
            }

            // A String bound for a type that Util does not class as primitive always goes to
            // decodeEnumLikeClass, so the numeric parses below see only non-String values or
            // primitive targets.
            if (arg instanceof String && !Util.isPrimitiveClass(rawParameterType)) {
               return proto.decodeEnumLikeClass(rawParameterType, (String) arg);
            } else if (rawParameterType.equals(Float.TYPE)) {
               return Float.parseFloat(arg.toString());
            } else if (rawParameterType.equals(Double.TYPE)) {
               return Double.parseDouble(arg.toString());
            } else if (rawParameterType.equals(Long.TYPE)) {
               return Long.parseLong(arg.toString());
            } else if (rawParameterType.equals(Integer.TYPE)) {
               return Integer.parseInt(arg.toString());
            } else if (rawParameterType.equals(ByteBuffer.class) && arg instanceof byte[]) {
               return ByteBuffer.wrap((byte[]) arg);
            }

            // Failed conversions fall through to the next candidate
            if (Map.class.isAssignableFrom(rawParameterType) && arg.getClass().equals(JSONObject.class)) {
               try {
                  return JsonHelper.convertToJavaMap((JSONObject) arg, rawParameterType);
               } catch (JSONException ignored) {
               }
            }

            if (rawParameterType.equals(org.json.JSONObject.class) && arg.getClass().equals(JSONObject.class)) {
               try {
                  return JsonHelper.convertToOrgJsonObject((JSONObject) arg);
               } catch (JSONException ignored) {
               }
            }

            if (rawParameterType.equals(JSONArray.class) && arg.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
               try {
                  return JsonHelper.convertToOrgJsonArray((com.alibaba.fastjson.JSONArray) arg);
               } catch (JSONException ignored) {
               }
            }

            if (rawParameterType.isArray() && arg.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
               try {
                  return JsonHelper.convertToObjectArrayList((com.alibaba.fastjson.JSONArray) arg);
               } catch (JSONException ignored) {
               }
            }

            // Catch-all: a fastjson JSONObject that matched no earlier target is turned into an
            // org.json JSONObject, and it is kept as is if that conversion fails.
            if (arg.getClass().equals(JSONObject.class)) {
               try {
                  return JsonHelper.convertToOrgJsonObject((JSONObject) arg);
               } catch (JSONException ignored) {
                  return arg;
               }
            }
         } catch (Exception e) {
            logger.error("[MessageConsumer] Error normalizing value: %s", e.getMessage());
         }
         
         return arg;
      }
   }

   /**
    * Null or empty args call invoke with no arguments; otherwise the array is spread as the
    * parameter list.
    */
   public Object invokeFn(Object thisFn, Method fn, Object[] args) throws InvocationTargetException, IllegalAccessException {
      if (args != null && args.length != 0) {
         return fn.invoke(thisFn, args);
      } else {
         return fn.invoke(thisFn);
      }
   }

   /**
    * A null id is only logged, and both paths return null, so the call is reported as a success.
    */
   private Object destroyInstanceImpl(String instanceId) {
      logger.debug("[MessageConsumer] Destroying instance: %s", instanceId);
      if (instanceId != null) {
         proto.destroyInstance(instanceId);
      } else {
         logger.warn("[MessageConsumer] Attempted to destroy null instanceId");
      }
      return null;
   }

   /**
    * True when the current thread is the one owning the main looper; it decides whether a
    * main-thread call needs the hop.
    */
   private static boolean isMainThread() {
      return Looper.getMainLooper().getThread() == Thread.currentThread();
   }
}
