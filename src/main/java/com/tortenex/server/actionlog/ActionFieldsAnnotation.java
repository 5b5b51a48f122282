package com.tortenex.server.actionlog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation describing the category, action and number of variable fields of a logging method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActionFieldsAnnotation
{
  String category() default "";

  String action() default "";

  /**
   * Has no default, so every annotated method must set it. Runtime retention keeps the values
   * readable by reflection.
   */
  int numberOfVariable();
}
