package unnamed

/** The lambda-built view model factory, under the name the Drive browser uses. */
typealias LambdaViewModelFactory<VM> = ViewModelFactory<VM>
