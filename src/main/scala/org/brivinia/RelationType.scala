package org.brivinia

object RelationType {
  // base type of the job's rows
  trait RelationTypeBased

  // one row: relation, action, key (reassigned by ParallelismProcess), values, attribute names, count
  case class Payload(_1: String, _2: String, var _3: Any, _4: Array[Any], _5: Array[String], _6: Long)
    extends RelationTypeBased
}
