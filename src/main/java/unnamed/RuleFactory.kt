package unnamed

// 创建默认实现的工厂函数
fun createDefaultRule(): RuleSource = DefaultRuleSource()
