/*
 * Declares no members and implements nothing; an instance carries only its type.
 */
package com.brisatix.objects;

public class EmptyViewObject {

}
